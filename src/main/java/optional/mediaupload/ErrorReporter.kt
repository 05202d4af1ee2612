package optional.mediaupload

import org.json.JSONObject

/**
 * The monitor channel's failures: the overall status event, with the failure's code as its status
 * and the message beside it.
 */
internal object ErrorReporter {

    private const val EVENT_STATUS_ALL = "gsdk_mediaupload_status_all"

    fun report(code: Int, message: String) {
        val params = JSONObject()
        params.put("status", code)
        params.put("error_msg", message)
        MediaReporter.sendLog(EVENT_STATUS_ALL, params)
    }
}

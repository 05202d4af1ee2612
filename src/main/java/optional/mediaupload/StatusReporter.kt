package optional.mediaupload

import org.json.JSONObject

/**
 * The monitor channel's status events: status 0 marks a job that finished well.
 */
internal object StatusReporter {

    fun report(event: String, status: Int) {
        val params = JSONObject()
        params.put("status", status)
        MediaReporter.sendLog(event, params)
    }
}

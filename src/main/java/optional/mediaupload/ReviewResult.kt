package optional.mediaupload

import com.google.gson.annotations.SerializedName

/**
 * 审核结果
 *
 */
data class ReviewResult(
    @SerializedName("review_result")
    val reviewResult: Boolean = false,
    @SerializedName("timeout_release")
    val timeoutRelease: Boolean = false
)

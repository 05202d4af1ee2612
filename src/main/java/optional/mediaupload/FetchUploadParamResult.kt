package optional.mediaupload

import com.google.gson.annotations.SerializedName

/**
 * 上传所需要的回调结果
 *
 */
data class FetchUploadParamResult(
    @SerializedName("vcloud_token")
    val vCloudToken: String = "",
    @SerializedName("vcloud_host")
    val host: String = "",
    @SerializedName("file_retry_count")
    val fileRetryCount: Int = 0,
    @SerializedName("slice_retry_count")
    val sliceRetryCount: Int = 0,
    @SerializedName("slice_timeout")
    val sliceTimeout: Int = 0,
    @SerializedName("socket_num")
    val socketNum: Int = 0,
    @SerializedName("max_fail_times")
    val maxFailTimes: Int = 0,
    @SerializedName("max_image_volumn")
    val maxImageSize: Int = 0,
    @SerializedName("image_ratio")
    val imageRatio: String? = null,
    @SerializedName("vcloud_template")
    val vCloudTemplate: String? = null,
    @SerializedName("vcloud_cdn_host")
    val vCloudCdnHost: String? = null
)

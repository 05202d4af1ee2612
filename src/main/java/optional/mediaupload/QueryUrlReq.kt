package optional.mediaupload

import com.google.gson.annotations.SerializedName

/**
 * 批量获取链接的参数
 *
 */
data class QueryUrlReq(
    @SerializedName("image_uuids")
    val imageUUIDs: Array<out String>,
    @SerializedName("width")
    val imageWidth: Int?,
    @SerializedName("height")
    val imageHeight: Int?
)

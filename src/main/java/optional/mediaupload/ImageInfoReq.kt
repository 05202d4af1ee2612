/*
 * Gson-serialized body for reviewImage, pairing an image token and ImageInfoData with two security
 * header strings.
 */
package optional.mediaupload

import com.google.gson.annotations.SerializedName

data class ImageInfoReq(
    @SerializedName("image_token")
    val imageToken: String,
    @SerializedName("image_info")
    val imageInfo: ImageInfoData,
    @SerializedName("encrypted_header")
    val secureHeader: String,
    @SerializedName("security_policy")
    val securityPolicy: String
)

/*
 * Request body for uploadWithoutAudit, serialized by Gson as app_id, server_id and role_id.
 */
package optional.mediaupload

import com.google.gson.annotations.SerializedName

data class NoAuditInfoData(
    @SerializedName("app_id")
    val appId : Int,
    @SerializedName("server_id")
    val serverId : String,
    @SerializedName("role_id")
    val roleId : String
)

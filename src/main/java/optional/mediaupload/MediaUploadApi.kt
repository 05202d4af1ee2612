/*
 * Retrofit service for the image endpoints: fetching upload parameters, starting or redoing a
 * review, uploading without review, and resolving image UUIDs to URLs one at a time or in a batch.
 * Each method returns an unexecuted Call, so the caller picks synchronous or asynchronous
 * execution and unwraps the Response wrapper itself. Methods taking an addCommonParams flag let
 * each call decide whether common parameters are added.
 */
package optional.mediaupload

import com.bytedance.retrofit2.Call
import com.bytedance.retrofit2.http.AddCommonParam
import com.bytedance.retrofit2.http.Body
import com.bytedance.retrofit2.http.GET
import com.bytedance.retrofit2.http.POST
import com.bytedance.retrofit2.http.Query
import com.bytedance.ttgame.module.mediaupload.api.DownLoadImageResult
import com.bytedance.ttgame.module.mediaupload.api.Response

internal interface MediaUploadApi {

    /**
     * 获取上传凭证需要的参数
     * @param imageToken String
     * @return Call<Response<FetchUploadParamResult>>
     */
    @GET("gimage/api/v1/vcloud/params")
    fun getUploadParams(
        @Query("image_token") imageToken: String
    ): Call<Response<FetchUploadParamResult>>

    /**
     * 发起图片审核
     * @param userToken String
     * @param reviewReq ImageInfoReq
     * @return Call<Response<ReviewResult>>
     */
    @POST("gimage/api/v1/review")
    fun reviewImage(
        @Query("gsdk_open_id") userToken: String?,
        @AddCommonParam addCommonParams: Boolean,
        @Body reviewReq: ImageInfoReq
    ): Call<Response<ReviewResult>>

    /**
     * 查询审核结果
     * @param userToken String
     * @param imageToken Map<String, String>
     * @return Call<Response<ReviewResult>>
     */
    @POST("gimage/api/v1/review/redo")
    fun redoReview(
        @Query("gsdk_open_id") userToken: String?,
        @AddCommonParam addCommonParams: Boolean,
        @Body imageToken: Map<String, String>
    ): Call<Response<ReviewResult>>

    /**
     * Posts the app, server and role ids as JSON and gets back the same FetchUploadParamResult
     * shape as getUploadParams.
     */
    @POST("gimage/api/v1/no-audit/upload")
    fun uploadWithoutAudit(
        @AddCommonParam addCommonParams: Boolean,
        @Body noAuditInfo: NoAuditInfoData
    ): Call<Response<FetchUploadParamResult>>

    /** ---------------------------------------- 用于下载图片 -------------------- */
    @GET("gimage/api/v1/image/url")
    fun getImageUrl(
        @Query("image_uuid") imageUuid: String,
        @Query("width") imageWidth: Int?,
        @Query("height") imageHeight: Int?
    ): Call<Response<DownLoadImageResult>>

    /**
     * Unlike getImageUrl, the UUIDs and size go in a JSON body, and the response is a plain string
     * map.
     */
    @POST("gimage/api/v1/image/urls/batch")
    fun getImageUrls(
        @Body imageInfo: QueryUrlReq,
        @AddCommonParam addCommonParams: Boolean
    ): Call<Response<Map<String, String>>>
}

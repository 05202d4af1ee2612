/*
 * Runs the image features behind IMediaUploadService: picking a local image, uploading it with or
 * without a content review, asking for a review again, and resolving image URLs by uuid. An upload
 * passes parameter checks, an optional permission or pick round trip through
 * ProxyPermissionActivity or MediaAccessActivity, then getUploadParams (review) or
 * uploadWithoutAudit (no review), then file checks, the UploadStarter transfer and, when
 * reviewing, reviewImage. The result receivers re-enter the service with the same caller map,
 * which carries the internal-call marker, the picked path and appId between steps. mIsBoe,
 * mIsEmulator and the settings-fed pathWhiteList steer requests.
 */
package com.bytedance.ttgame.module.mediaupload

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.ResultReceiver
import android.text.TextUtils
import com.bytedance.retrofit2.Call
import com.bytedance.ttgame.core.SdkConfig
import com.bytedance.ttgame.framework.module.spi.ModuleManager
import com.bytedance.ttgame.framework.module.util.PermissionUtil
import com.bytedance.ttgame.framework.module.util.isI18nFlavor
import com.bytedance.ttgame.main.internal.IGameSdkConfigService
import com.bytedance.ttgame.main.internal.IMainInternalService
import com.bytedance.ttgame.main.internal.net.IRetrofit
import com.bytedance.ttgame.main.internal.net.IRetrofitService
import com.bytedance.ttgame.main.internal.settings.IGsdkSettingsService
import com.bytedance.ttgame.module.mediaupload.api.AccessImgCallback
import com.bytedance.ttgame.module.mediaupload.api.DownloadImagesCallback
import com.bytedance.ttgame.module.mediaupload.api.DownloadImgCallback
import com.bytedance.ttgame.module.mediaupload.api.ErrorResponse
import com.bytedance.ttgame.module.mediaupload.api.IMediaUploadService
import com.bytedance.ttgame.module.mediaupload.api.Response
import com.bytedance.ttgame.module.mediaupload.api.ReviewImgCallback
import com.bytedance.ttgame.module.mediaupload.api.UploadImageResult
import com.bytedance.ttgame.module.mediaupload.api.UploadImgCallback
import com.bytedance.ttgame.module.rn.api.IRNService
import com.bytedance.ttgame.module.secure.api.ISecureService
import com.bytedance.ttgame.sdk.module.core.internal.ChannelConstants
import com.bytedance.ttgame.sdk.module.utils.ProcessUtils
import g.wrapper_net.RetrofitCallback
import g.wrapper_net.RetrofitResponse
import optional.mediaupload.ErrorReporter
import optional.mediaupload.FetchUploadParamResult
import optional.mediaupload.FileUtil
import optional.mediaupload.ImageInfoData
import optional.mediaupload.ImageInfoReq
import optional.mediaupload.MediaReporter
import optional.mediaupload.MediaUploadApi
import optional.mediaupload.NoAuditInfoData
import optional.mediaupload.QueryUrlReq
import optional.mediaupload.RNBridgeApi
import optional.mediaupload.StatusReporter
import optional.mediaupload.UploadStarter
import optional.mediaupload.UploadedImageInfo
import optional.mediaupload.UriResolver
import optional.mediaupload.VCloudUploadCallback
import org.json.JSONArray
import org.json.JSONObject
import timber.log.Timber
import java.io.File

/**
 * The nested receivers keep no reference to this instance; they fetch IMediaUploadService from
 * ModuleManager again when a permission or pick result arrives.
 */
class MediaUploadService : IMediaUploadService {

    /**
     * Built on first use, so the base URL reflects the flags at that moment. mIsBoe with the i18n
     * flavor picks BOE_OVERSEA_URL, mIsBoe without it picks BOE_CN_URL, and otherwise
     * ChannelConstants.GSDK_SERVER_URL is used. Changing mIsBoe after the first request does not
     * rebuild this instance.
     */
    private val retrofit: IRetrofit by lazy {
        val newRetrofitUrl = if (mIsBoe) {
            if (isI18nFlavor()) {
                BOE_OVERSEA_URL
            } else {
                BOE_CN_URL
            }
        } else {
            ChannelConstants.GSDK_SERVER_URL
        }
        (ModuleManager.getService(IRetrofitService::class.java) as IRetrofitService)
            .createNewRetrofit(newRetrofitUrl)
    }

    /**
     * Path prefixes for which the storage permission request is skipped. It is null until a
     * settings update delivers the gsdk_media_upload object, and each such update replaces it
     * whole.
     */
    private var pathWhiteList: JSONArray? = null

    companion object {
        const val TAG = "{gsdk_mediaupload}"
        const val SETTINGS_ID = "gsdk_media_upload"
        /**
         * Read once when the companion is initialised. Because of the !!, IMainInternalService
         * must already be registered by then or class initialisation throws. requestUploadImage
         * later parses this value with toInt.
         */
        private val appId = ModuleManager.getService(IMainInternalService::class.java)!!.sdkConfig.appId
        /**
         * Starts from the SDK config and can be reassigned. The lazy retrofit reads it only once,
         * but fastRequestReview and requestReview read it on every call to decide whether to send
         * the unique id.
         */
        var mIsBoe: Boolean = ModuleManager.getService(IMainInternalService::class.java)!!.sdkConfig.mIsBoe
        /**
         * Written by EmulatorCheckCallback when the check started in onInit succeeds. Until then,
         * or if the check fails, it stays false and the emulator guards let requests through.
         */
        var mIsEmulator: Boolean = false

        /**
         * Fallback upper limits for the image ratio in checkThenUploadVCloud, used when the server
         * imageRatio cannot be used: 1.8 when a review is needed and 2.8 when it is not.
         */
        private const val IMAGE_MAX_RATIO_UPLOAD = 1.8
        private const val IMAGE_MAX_RATIO_UPLOAD_NO_REVIEW = 2.8

        /**
         * Every response handler in this module compares the body code with this value; any other
         * code, including CODE_LIMIT_ERROR, is a failure.
         */
        const val CODE_SUCCESS = 0
        /**
         * Only requestUploadImage checks this body code; it maps it to error 16 instead of the
         * generic 15.
         */
        const val CODE_LIMIT_ERROR = -11004

        /**
         * The receivers compare resultCode against these values to tell permission results from
         * pick results. REQUEST_CODE_PERMISSION_ONE_KEY routes a permission result back into
         * oneKeyUploadGameImage instead of uploadGameImage.
         */
        const val REQUEST_CODE_PERMISSION = 600
        const val REQUEST_CODE_PERMISSION_ONE_KEY = 601
        const val REQUEST_CODE_CAMERA = 603
        const val REQUEST_CODE_SELECT = 604

        /**
         * Keys shared by Intent extras, result Bundles and the caller's parameter map.
         * KEY_INTERNAL_CALL is written into the map by this class itself.
         */
        const val KEY_REQUEST_CODE = "request_code"
        const val KEY_RESULT_RECEIVER = "result_receiver"
        const val KEY_PERMISSIONS = "permissions"
        const val KEY_SOURCE_TYPE = "source_type"
        const val KEY_NEED_CROP = "need_crop"
        const val KEY_ASPECT_X = "aspect_x"
        const val KEY_ASPECT_Y = "aspect_y"
        const val KEY_IMAGE_TOKEN = "image_token"
        const val KEY_FILE_PATH = "file_path"
        const val KEY_EXTRA = "extra"
        const val KEY_NEED_REVIEW = "need_review"
        const val KEY_INTERNAL_CALL = "internal_call"

        /**
         * KEY_SECURITY_POLICY feeds the review request, KEY_APP_ID is filled from appId before
         * uploadWithoutAudit, and KEY_SERVER_ID and KEY_ROLE_ID are required when no review is
         * requested.
         */
        const val KEY_STATUS = "status"
        const val KEY_ERROR_CODE = "error_code"
        const val KEY_ERROR_MSG = "error_msg"
        const val KEY_SECURITY_POLICY = "security_policy"
        const val KEY_APP_ID = "app_id"
        const val KEY_SERVER_ID = "server_id"
        const val KEY_ROLE_ID = "role_id"

        /**
         * Base URLs used only when mIsBoe is set at the moment retrofit is first built.
         */
        private const val BOE_CN_URL = "https://media-cn.example/"
        private const val BOE_OVERSEA_URL = "https://media-sg.example/"

        /**
         * Only these two source types are accepted; any other value fails with code 7 before
         * permissions are looked at.
         */
        const val MEDIA_TYPE_PHOTO_ALBUM = 1
        const val MEDIA_TYPE_CAMERA = 2

        /**
         * Step names passed to MediaReporter, which records a pass or fail for each step together
         * with an error code and message.
         */
        const val UPLOAD_PIC_START = "upload_pic_start"
        const val UPLOAD_PIC_PARAMS_CHECK = "upload_pic_params_check"
        const val UPLOAD_PIC_AUTHORIZE = "upload_pic_authorize"
        const val UPLOAD_PIC_CLICK_PHONE_SHOOT = "upload_pic_click_phone_shoot"
        const val UPLOAD_PIC_CLICK_PHONE_PHOTO_LIB = "upload_pic_click_phone_photo_lib"
        const val UPLOAD_PIC_GET_UPLOAD_PARAMS = "upload_pic_get_upload_params"
        const val UPLOAD_PIC_CHECK_PIC = "upload_pic_check_pic"
        const val UPLOAD_PIC_UPLOAD_VIDEO_CLOUD = "upload_pic_upload_video_cloud"
        const val UPLOAD_PIC_SECURITY_CHECK = "upload_pic_security_check"
    }

    /**
     * Lets the user pick or shoot an image and returns it without uploading. If permissions are
     * missing it starts ProxyPermissionActivity, and AccessResultReceiver calls this method again
     * after the grant, so every check here runs a second time. If permissions are present it
     * starts MediaAccessActivity, and the same receiver type turns that result into
     * onAccessSuccess or a cancel error.
     */
    override fun accessLocalImage(
        context: Activity,
        sourceType: Int,
        needCrop: Boolean,
        map: Map<String, String>,
        callback: AccessImgCallback
    ) {
        // Rejects with code 100 before any other check when the emulator flag is set.
        if (mIsEmulator) {
            callback.onAccessFailed(
                ErrorResponse(
                    100,
                    context.resources.getString(R.string.gsdk_mediaupload_media_emulator_error)
                )
            )
            return
        }
        // Validated before permissions, so a bad source type never opens a permission prompt.
        if (sourceType != MEDIA_TYPE_PHOTO_ALBUM && sourceType != MEDIA_TYPE_CAMERA) {
            callback.onAccessFailed(
                ErrorResponse(
                    7,
                    context.resources.getString(R.string.gsdk_mediaupload_param_error)
                )
            )
            return
        }
        // Camera capture also needs CAMERA; both sources need read and write storage.
        val permissions =
            if (sourceType == MEDIA_TYPE_CAMERA) arrayOf(
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.CAMERA
            ) else arrayOf(
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            )
        if (!PermissionUtil.hasPermissions(context, permissions)) {
            // The ResultReceiver is Parcelable, so it travels inside the Intent. It carries the
            // original arguments so the call can be repeated once the user grants access.
            val intent = Intent(context, ProxyPermissionActivity::class.java)
            intent.putExtra(
                KEY_RESULT_RECEIVER,
                AccessResultReceiver(context, sourceType, needCrop, map, callback)
            )
            intent.putExtra(KEY_PERMISSIONS, permissions)
            intent.putExtra(KEY_REQUEST_CODE, REQUEST_CODE_PERMISSION)
            context.startActivity(intent)
        } else {
            val intent = Intent(context, MediaAccessActivity::class.java)
            try {
                // Aspect values default to 1 when absent. For example, aspect_x "16" with no
                // aspect_y gives 16 and 1, while "4.5" or "wide" throws NumberFormatException and
                // ends the call with code 7 before any activity starts. The parse happens only in
                // this branch, so after a permission round trip it runs on the repeated call.
                val aspectX: Int = map[KEY_ASPECT_X]?.toInt() ?: 1
                val aspectY: Int = map[KEY_ASPECT_Y]?.toInt() ?: 1
                intent.putExtra(KEY_ASPECT_X, aspectX)
                intent.putExtra(KEY_ASPECT_Y, aspectY)
            } catch (e: NumberFormatException) {
                callback.onAccessFailed(
                    ErrorResponse(
                        7,
                        context.resources.getString(R.string.gsdk_mediaupload_param_error)
                    )
                )
                return
            }
            intent.putExtra(
                KEY_RESULT_RECEIVER,
                AccessResultReceiver(context, sourceType, needCrop, map, callback)
            )
            intent.putExtra(KEY_SOURCE_TYPE, sourceType)
            intent.putExtra(KEY_NEED_CROP, needCrop)
            context.startActivity(intent)
        }
    }

    /**
     * Validates an upload for a file path already in map, then either gets storage permission
     * through ProxyPermissionActivity or goes straight to the server step: acquireUploadParams
     * when a review is needed and requestUploadImage otherwise. The map is mutated here and in
     * later steps (internal-call marker, appId, picked path), and every asynchronous step reads
     * this same instance.
     */
    override fun uploadGameImage(
        context: Activity,
        map: MutableMap<String, String>,
        callback: UploadImgCallback
    ) {
        // Only the first, external entry logs the start event. Re-entries from
        // UploadResultReceiver arrive with internal_call equal to "true" and skip it. Any value
        // other than exactly "true" counts as external.
        if (map[KEY_INTERNAL_CALL].isNullOrEmpty() || !map[KEY_INTERNAL_CALL].equals("true")) {
            MediaReporter.sendLog(UPLOAD_PIC_START, JSONObject())
        }

        // A review is needed unless need_review is "false" in any letter case; see isNeedReview.
        val needReview = isNeedReview(map)
        val imageToken = map[KEY_IMAGE_TOKEN]
        // With a review the image token is required; without one only the file path is checked
        // here, and the server and role ids come next. Each failure is sent to the callback with
        // code 7 and also reported as a failed params-check status.
        if (map[KEY_FILE_PATH].isNullOrEmpty() || (needReview && imageToken.isNullOrEmpty())) {
            callback.onUploadFailed(
                ErrorResponse(
                    7,
                    context.resources.getString(R.string.gsdk_mediaupload_image_path_or_token_error)
                ),
                map[KEY_EXTRA]
            )

            val errorMsg =
                context.resources.getString(R.string.gsdk_mediaupload_image_path_or_token_error)
            MediaReporter.sendStatus(UPLOAD_PIC_PARAMS_CHECK, false, 7, errorMsg)
            return
        }
        if (!needReview && (map[KEY_SERVER_ID].isNullOrEmpty() || map[KEY_ROLE_ID].isNullOrEmpty())) {
            callback.onUploadFailed(
                ErrorResponse(
                    7,
                    context.resources.getString(R.string.gsdk_mediaupload_server_id_or_role_id)
                ),
                map[KEY_EXTRA]
            )

            val errorMsg =
                context.resources.getString(R.string.gsdk_mediaupload_server_id_or_role_id)
            MediaReporter.sendStatus(UPLOAD_PIC_PARAMS_CHECK, false, 7, errorMsg)
            return
        }

        val configService =
            ModuleManager.getService(IGameSdkConfigService::class.java) as IGameSdkConfigService
        // Fails with code 8 when the config service has no unique id; this runs only after the map
        // checks pass.
        if (TextUtils.isEmpty(configService.getUniqueId())) {
            callback.onUploadFailed(
                ErrorResponse(
                    8,
                    context.resources.getString(R.string.gsdk_mediaupload_not_login)
                ),
                map[KEY_EXTRA]
            )

            val errorMsg = context.resources.getString(R.string.gsdk_mediaupload_not_login)
            MediaReporter.sendStatus(UPLOAD_PIC_PARAMS_CHECK, false, 8, errorMsg)
            return
        }

        // Marks the map as internal, so the start log and the successful params-check status are
        // each sent once per request even though the permission round trip calls this method
        // again.
        if (map[KEY_INTERNAL_CALL].isNullOrEmpty() || !map[KEY_INTERNAL_CALL].equals("true")) {
            map[KEY_INTERNAL_CALL] = "true"
            MediaReporter.sendStatus(UPLOAD_PIC_PARAMS_CHECK, true, 0, "")
        }

        val permissions = arrayOf(
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
        )
        // Paths under a whitelisted prefix skip the permission request, while a null path or a
        // missing whitelist always asks for it. The receiver gets source type 0 and no crop
        // because its REQUEST_CODE_PERMISSION branch does not read either value.
        if (isNeedRequestPermission(map[KEY_FILE_PATH]) &&
            !PermissionUtil.hasPermissions(context, permissions)
        ) {
            val intent = Intent(context, ProxyPermissionActivity::class.java)
            intent.putExtra(
                KEY_RESULT_RECEIVER,
                UploadResultReceiver(context, 0, false, map, callback)
            )
            intent.putExtra(KEY_PERMISSIONS, permissions)
            intent.putExtra(KEY_REQUEST_CODE, REQUEST_CODE_PERMISSION)
            context.startActivity(intent)
        } else {
            // Neither branch blocks; each enqueues a request and reports through callback later.
            if (needReview) {
                acquireUploadParams(context, map, callback)
            } else {
                //直接调用上传接口，appId的类型为Int
                requestUploadImage(context, map, callback)
            }
        }
    }

    /**
     * Picks or shoots an image and then uploads it. It runs the same checks as uploadGameImage,
     * except that no file path is required yet. After permissions it starts MediaAccessActivity,
     * and UploadResultReceiver writes the returned path into map and hands over to
     * uploadGameImage, which repeats the token, id and login checks before uploading.
     */
    override fun oneKeyUploadGameImage(
        context: Activity,
        sourceType: Int,
        needCrop: Boolean,
        map: MutableMap<String, String>,
        callback: UploadImgCallback
    ) {
        if (mIsEmulator) {
            callback.onUploadFailed(
                ErrorResponse(
                    100,
                    context.resources.getString(R.string.gsdk_mediaupload_media_emulator_error)
                ),
                map[KEY_EXTRA]
            )
            return
        }

        // Same once-per-request start log as in uploadGameImage; a re-entry after the one-key
        // permission grant carries the marker and skips it.
        if (map[KEY_INTERNAL_CALL].isNullOrEmpty() || !map[KEY_INTERNAL_CALL].equals("true")) {
            MediaReporter.sendLog(UPLOAD_PIC_START, JSONObject())
        }

        // Only the token is checked at this point when reviewing. The server and role id check
        // comes after the source type check, so errors appear in a different order than in
        // uploadGameImage.
        val needReview = isNeedReview(map)
        if (needReview) {
            val imageToken = map[KEY_IMAGE_TOKEN]
            if (imageToken.isNullOrEmpty()) {
                callback.onUploadFailed(
                    ErrorResponse(
                        7,
                        context.resources.getString(R.string.gsdk_mediaupload_image_path_or_token_error)
                    ),
                    map[KEY_EXTRA]
                )

                val errorMsg =
                    context.resources.getString(R.string.gsdk_mediaupload_image_path_or_token_error)
                MediaReporter.sendStatus(UPLOAD_PIC_PARAMS_CHECK, false, 7, errorMsg)
                return
            }
        }

        if (sourceType != MEDIA_TYPE_PHOTO_ALBUM && sourceType != MEDIA_TYPE_CAMERA) {
            callback.onUploadFailed(
                ErrorResponse(
                    7,
                    context.resources.getString(R.string.gsdk_mediaupload_param_error)
                ),
                map[KEY_EXTRA]
            )

            val errorMsg =
                context.resources.getString(R.string.gsdk_mediaupload_param_error)
            MediaReporter.sendStatus(UPLOAD_PIC_PARAMS_CHECK, false, 7, errorMsg)
            return
        }
        if (!needReview && (map[KEY_SERVER_ID].isNullOrEmpty() || map[KEY_ROLE_ID].isNullOrEmpty())) {
            callback.onUploadFailed(
                ErrorResponse(
                    7,
                    context.resources.getString(R.string.gsdk_mediaupload_server_id_or_role_id)
                ),
                map[KEY_EXTRA]
            )

            val errorMsg =
                context.resources.getString(R.string.gsdk_mediaupload_server_id_or_role_id)
            MediaReporter.sendStatus(UPLOAD_PIC_PARAMS_CHECK, false, 7, errorMsg)
            return
        }
        val configService =
            ModuleManager.getService(IGameSdkConfigService::class.java) as IGameSdkConfigService
        // Same login requirement and code 8 as uploadGameImage, read through the property form of
        // the unique id getter.
        if (TextUtils.isEmpty(configService.uniqueId)) {
            callback.onUploadFailed(
                ErrorResponse(
                    8,
                    context.resources.getString(R.string.gsdk_mediaupload_not_login)
                ),
                map[KEY_EXTRA]
            )

            val errorMsg = context.resources.getString(R.string.gsdk_mediaupload_not_login)
            MediaReporter.sendStatus(UPLOAD_PIC_PARAMS_CHECK, false, 8, errorMsg)
            return
        }

        if (map[KEY_INTERNAL_CALL].isNullOrEmpty() || !map[KEY_INTERNAL_CALL].equals("true")) {
            map[KEY_INTERNAL_CALL] = "true"
            MediaReporter.sendStatus(UPLOAD_PIC_PARAMS_CHECK, true, 0, "")
        }

        val permissions =
            if (sourceType == MEDIA_TYPE_CAMERA) arrayOf(
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.CAMERA
            ) else arrayOf(
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            )
        // Uses REQUEST_CODE_PERMISSION_ONE_KEY so the receiver also checks the CAMERA grant for
        // camera sources and then calls this method again, not uploadGameImage.
        if (!PermissionUtil.hasPermissions(context, permissions)) {
            val intent = Intent(context, ProxyPermissionActivity::class.java)
            intent.putExtra(
                KEY_RESULT_RECEIVER,
                UploadResultReceiver(context, sourceType, needCrop, map, callback)
            )
            intent.putExtra(KEY_PERMISSIONS, permissions)
            intent.putExtra(KEY_REQUEST_CODE, REQUEST_CODE_PERMISSION_ONE_KEY)
            context.startActivity(intent)
        } else {
            // Result codes 203, REQUEST_CODE_CAMERA and REQUEST_CODE_SELECT from this activity all
            // carry the chosen path to the receiver.
            val intent = Intent(context, MediaAccessActivity::class.java)
            try {
                // Same parsing rule as accessLocalImage, except that a bad value is also reported
                // as a failed params-check status.
                val aspectX: Int = map[KEY_ASPECT_X]?.toInt() ?: 1
                val aspectY: Int = map[KEY_ASPECT_Y]?.toInt() ?: 1
                intent.putExtra(KEY_ASPECT_X, aspectX)
                intent.putExtra(KEY_ASPECT_Y, aspectY)
            } catch (e: NumberFormatException) {
                callback.onUploadFailed(
                    ErrorResponse(
                        7,
                        context.resources.getString(R.string.gsdk_mediaupload_param_error)
                    ),
                    map[KEY_EXTRA]
                )

                val errorMsg =
                    context.resources.getString(R.string.gsdk_mediaupload_param_error)
                MediaReporter.sendStatus(UPLOAD_PIC_PARAMS_CHECK, false, 7, errorMsg)
                return
            }

            intent.putExtra(
                KEY_RESULT_RECEIVER,
                UploadResultReceiver(context, sourceType, needCrop, map, callback)
            )
            intent.putExtra(KEY_SOURCE_TYPE, sourceType)
            intent.putExtra(KEY_NEED_CROP, needCrop)
            context.startActivity(intent)
        }
    }


    /**
     * Requests the image at its stored size by passing null width and height.
     */
    override fun fetchGameImage(
        context: Activity,
        uuid: String,
        extra: String?,
        callback: DownloadImgCallback
    ) {
        fetchGameCompressImage(context, uuid, extra, null, null, callback)
    }

    /**
     * Batch form of fetchGameImage, also with null width and height.
     */
    override fun fetchGameImages(
        context: Activity,
        uuids: Array<out String>?,
        extra: String?,
        callback: DownloadImagesCallback
    ) {
        fetchGameCompressImages(context, uuids, extra, null, null, callback)
    }

    /**
     * Resolves one uuid to image data. The resize arguments go to getImageUrl as given, and
     * DownloadImageResultCallback delivers the outcome with extra unchanged.
     */
    override fun fetchGameCompressImage(
        context: Activity,
        uuid: String,
        extra: String?,
        width: Int?,
        height: Int?,
        callback: DownloadImgCallback
    ) {
        // Stats are reported before validation, so a rejected uuid is counted too.
        MediaReporter.reportImageStats("fetchGameRescaleImage", uuid, extra, width, height)
        // isBlank also rejects whitespace-only input such as " ", which fails with code 7 without
        // any network call.
        if (uuid.isBlank()) {
            callback.onDownloadFailed(
                ErrorResponse(
                    7,
                    context.resources.getString(R.string.gsdk_mediaupload_download_uuid_empty)
                ),
                extra
            )

            ErrorReporter.report(
                7,
                context.resources.getString(R.string.gsdk_mediaupload_download_uuid_empty)
            )
            return
        }
        retrofit.create(MediaUploadApi::class.java)
            .getImageUrl(uuid, imageWidth = width, imageHeight = height)
            .enqueue(DownloadImageResultCallback(callback, context, extra))
    }

    /**
     * Batch form: a null or empty array fails with code 7. Otherwise all uuids go in one
     * getImageUrls request, and single entries are not checked for blankness.
     */
    override fun fetchGameCompressImages(
        context: Activity,
        uuids: Array<out String>?,
        extra: String?,
        width: Int?,
        height: Int?,
        callback: DownloadImagesCallback
    ) {
        MediaReporter.reportImagesStats("fetchGameRescaleImages", uuids, extra, width, height)
        if (uuids.isNullOrEmpty()) {
            callback.onDownloadFailed(
                ErrorResponse(
                    7,
                    context.resources.getString(R.string.gsdk_mediaupload_download_uuid_empty)
                ),
                extra
            )

            ErrorReporter.report(
                7,
                context.resources.getString(R.string.gsdk_mediaupload_download_uuid_empty)
            )
            return
        }

        retrofit.create(MediaUploadApi::class.java)
            .getImageUrls(
                QueryUrlReq(uuids, imageWidth = width, imageHeight = height),
                true
            )
            .enqueue(DownloadImagesResultCallback(callback, context, extra))
    }

    /**
     * Asks the server to review an already uploaded image again. Only the image token is
     * validated. The whole caller map, token included, is copied into a new mutable map and sent
     * as request parameters, and FastReviewCallback handles the reply.
     */
    override fun fastRequestReview(
        context: Activity,
        map: Map<String, String>,
        callback: ReviewImgCallback
    ) {
        val imageToken = map[KEY_IMAGE_TOKEN]
        if (imageToken.isNullOrEmpty()) {
            callback.onReviewFailed(
                ErrorResponse(
                    7,
                    context.resources.getString(R.string.gsdk_mediaupload_image_path_or_token_error)
                )
            )

            ErrorReporter.report(
                7,
                context.resources.getString(R.string.gsdk_mediaupload_image_path_or_token_error)
            )
            return
        }
        // The unique id is attached only when mIsBoe is set; otherwise null is passed.
        val uniqueId = if (mIsBoe) {
            val configService =
                ModuleManager.getService(IGameSdkConfigService::class.java) as IGameSdkConfigService
            configService.getUniqueId()
        } else {
            null
        }

        val params = mutableMapOf<String, String>()
        params.putAll(map)

        retrofit.create(MediaUploadApi::class.java)
            .redoReview(uniqueId, addCommonParams = true, params)
            .enqueue(FastReviewCallback(callback, context))
    }

    /**
     * First server step of the review path. It exchanges the image token for upload parameters and
     * passes them to checkThenUploadVCloud when the reply is a success with non-null data; a
     * success body with null data counts as a failure. The callback sees code 3 on any bad reply,
     * while the status report carries the HTTP code (or 3 without a response) and the server
     * message when there is one.
     */
    private fun acquireUploadParams(
        activity: Activity,
        map: Map<String, String>,
        callback: UploadImgCallback
    ) {

        // uploadGameImage rejects a null or empty token before this point when reviewing, so the
        // empty default is not reached through it.
        val imageToken = map[KEY_IMAGE_TOKEN] ?: ""
        retrofit.create(MediaUploadApi::class.java)
            .getUploadParams(imageToken)
            .enqueue(object : RetrofitCallback<Response<FetchUploadParamResult>> {
                override fun onResponse(
                    call: Call<Response<FetchUploadParamResult>>?,
                    response: RetrofitResponse<Response<FetchUploadParamResult>>?
                ) {
                    val bodyResponse = response?.body()
                    val data = bodyResponse?.getData()
                    if (response != null && response.isSuccess && bodyResponse?.getCode() == CODE_SUCCESS && data != null) {
                        MediaReporter.sendStatus(UPLOAD_PIC_GET_UPLOAD_PARAMS, true, 0, "")
                        // The params-step success status is sent before the local file checks, so
                        // a later file failure still shows this step as passed.
                        checkThenUploadVCloud(activity, map, callback, data)
                    } else {
                        callback.onUploadFailed(
                            ErrorResponse(
                                3,
                                activity.resources.getString(R.string.gsdk_mediaupload_fetch_upload_params_error)
                            ),
                            map[KEY_EXTRA]
                        )

                        val code = response?.code() ?: 3
                        val message = bodyResponse?.getMessage() ?: activity.resources.getString(R.string.gsdk_mediaupload_fetch_upload_params_error)
                        MediaReporter.sendStatus(UPLOAD_PIC_GET_UPLOAD_PARAMS, false, code, message)
                    }
                }

                // A transport failure reports the fixed code 1 to both the callback and the status
                // report.
                override fun onFailure(
                    call: Call<Response<FetchUploadParamResult>>?,
                    t: Throwable
                ) {
                    callback.onUploadFailed(
                        ErrorResponse(
                            1,
                            activity.resources.getString(R.string.gsdk_mediaupload_fetch_upload_params_error)
                        ),
                        map[KEY_EXTRA]
                    )

                    val errorMsg =
                        activity.resources.getString(R.string.gsdk_mediaupload_fetch_upload_params_error)
                    MediaReporter.sendStatus(UPLOAD_PIC_GET_UPLOAD_PARAMS, false, 1, errorMsg)
                }
            })
    }

    /**
     * First server step of the no-review path. It registers the upload with appId, server id and
     * role id and, on success, feeds the returned parameters into the same checkThenUploadVCloud
     * as the review path. Failures go to ErrorReporter instead of a params status: body code
     * CODE_LIMIT_ERROR becomes 16, any other bad reply becomes 15 (reported with the HTTP code or
     * 15), and a transport failure becomes 1.
     */
    private fun requestUploadImage(
        activity: Activity,
        map: MutableMap<String, String>,
        callback: UploadImgCallback
    ) {
        // appId is written into the caller's map and read straight back, so later steps that share
        // the map see it too. toInt throws NumberFormatException for a non-numeric id. The !! on
        // the server and role ids relies on uploadGameImage having rejected empty values when no
        // review is needed.
        map[KEY_APP_ID] = appId
        retrofit.create(MediaUploadApi::class.java)
            .uploadWithoutAudit(
                true,
                NoAuditInfoData(
                    map[KEY_APP_ID]!!.toInt(),
                    map[KEY_SERVER_ID]!!,
                    map[KEY_ROLE_ID]!!
                )
            )
            .enqueue(object : RetrofitCallback<Response<FetchUploadParamResult>> {
                override fun onResponse(
                    call: Call<Response<FetchUploadParamResult>>?,
                    response: RetrofitResponse<Response<FetchUploadParamResult>>?
                ) {
                    val bodyResponse = response?.body()
                    val data = bodyResponse?.getData()
                    if (response != null && response.isSuccess && bodyResponse?.getCode() == CODE_SUCCESS && data != null) {
                        checkThenUploadVCloud(activity, map, callback, data)
                    } else {
                        // The limit case is checked only when a body exists; a missing body always
                        // falls to the generic code 15.
                        if (bodyResponse != null && bodyResponse.getCode() == CODE_LIMIT_ERROR) {
                            callback.onUploadFailed(
                                ErrorResponse(
                                    16,
                                    activity.resources.getString(R.string.gsdk_mediaupload_media_exceed_quantity_limit)
                                ),
                                map[KEY_EXTRA]
                            )
                            ErrorReporter.report(
                                16,
                                activity.resources.getString(R.string.gsdk_mediaupload_media_exceed_quantity_limit)
                            )
                        } else {
                            callback.onUploadFailed(
                                ErrorResponse(
                                    15,
                                    activity.resources.getString(R.string.gsdk_mediaupload_media_request_upload_fail)
                                ),
                                map[KEY_EXTRA]
                            )
                            val code = response?.code() ?: 15
                            val message = bodyResponse?.getMessage() ?: activity.resources.getString(R.string.gsdk_mediaupload_media_request_upload_fail)
                            ErrorReporter.report(code, message)
                        }
                    }
                }

                override fun onFailure(
                    call: Call<Response<FetchUploadParamResult>>?,
                    t: Throwable
                ) {
                    callback.onUploadFailed(
                        ErrorResponse(
                            1,
                            activity.resources.getString(R.string.gsdk_mediaupload_media_request_upload_fail)
                        ),
                        map[KEY_EXTRA]
                    )
                    ErrorReporter.report(
                        1,
                        activity.resources.getString(R.string.gsdk_mediaupload_media_request_upload_fail)
                    )
                }
            })
    }

    /**
     * Last local step shared by both paths. It resolves the file and runs four checks in order:
     * exists (9), recognised image format (10), aspect ratio (11) and size against maxImageSize
     * (2). Each failed check goes to the callback and is reported as a check-pic status. Once all
     * pass it starts the UploadStarter transfer, whose callbacks choose between a review request
     * and an immediate success.
     */
    private fun checkThenUploadVCloud(
        activity: Activity,
        map: Map<String, String>,
        callback: UploadImgCallback,
        uploadParams: FetchUploadParamResult
    ) {
        // A path without a scheme is used as is. A string with a scheme is resolved to a file path
        // by UriResolver, and a URI it cannot resolve becomes the empty string, which then fails
        // the existence check with code 9.
        val filePath = map[KEY_FILE_PATH] ?: ""
        val uri = Uri.parse(filePath)
        val path: String =
            if (uri == null || TextUtils.isEmpty(uri.scheme)) //不是ContentProvider的
                filePath else UriResolver.resolve(activity, uri) ?: ""
        if (!FileUtil.exists(path)) {
            callback.onUploadFailed(
                ErrorResponse(
                    9,
                    activity.resources.getString(R.string.gsdk_mediaupload_image_not_exist)
                ),
                map[KEY_EXTRA]
            )

            val errorMsg = activity.resources.getString(R.string.gsdk_mediaupload_image_not_exist)
            MediaReporter.sendStatus(UPLOAD_PIC_CHECK_PIC, false, 9, errorMsg)
            return
        }
        //校验图片格式
        val fileExt = FileUtil.getImageFileExt(path)
        // An empty extension from getImageFileExt means the format was not recognised.
        if (fileExt.isEmpty()) {
            callback.onUploadFailed(
                ErrorResponse(
                    10,
                    activity.resources.getString(R.string.gsdk_mediaupload_image_format_error)
                ),
                map[KEY_EXTRA]
            )

            val errorMsg = activity.resources.getString(R.string.gsdk_mediaupload_image_format_error)
            MediaReporter.sendStatus(UPLOAD_PIC_CHECK_PIC, false, 10, errorMsg)
            return
        }
        //检查图片比例
        val imageRatio = uploadParams.imageRatio
        //根据uploadig开关获取最大长宽比。
        val ratioDouble = imageRatio?.split(":")?.mapNotNull {
            it.toDoubleOrNull()
        }
        // A value like "16:9" gives 16 / 9 ≈ 1.78. Anything that does not split into exactly two
        // numbers falls back to the default for the current review mode.
        val maxRatio = if (ratioDouble != null && ratioDouble.size == 2) {
            // Division is in Double, so "3:2" gives 1.5, and a second part of 0 gives Infinity,
            // which no image ratio exceeds.
            ratioDouble[0] / ratioDouble[1]
        } else {
            if (isNeedReview(map)) {
                IMAGE_MAX_RATIO_UPLOAD
            } else {
                IMAGE_MAX_RATIO_UPLOAD_NO_REVIEW
            }
        }
        // With no usable server ratio, an image whose FileUtil ratio is 2.0 fails when reviewing
        // (limit 1.8) but passes without a review (limit 2.8).
        if (FileUtil.getImageRatio(path) > maxRatio) {
            callback.onUploadFailed(
                ErrorResponse(
                    11,
                    activity.resources.getString(R.string.gsdk_mediaupload_image_ratio_error)
                ),
                map[KEY_EXTRA]
            )

            val errorMsg = activity.resources.getString(R.string.gsdk_mediaupload_image_ratio_error)
            MediaReporter.sendStatus(UPLOAD_PIC_CHECK_PIC, false, 11, errorMsg)
            return
        }
        //检查图片大小
        if (FileUtil.getFileSize(File(path)) > uploadParams.maxImageSize) {
            // The size limit comes from the server reply, so it can differ between the review and
            // no-review paths.
            callback.onUploadFailed(
                ErrorResponse(
                    2,
                    activity.resources.getString(R.string.gsdk_mediaupload_image_size_error)
                ),
                map[KEY_EXTRA]
            )

            val errorMsg = activity.resources.getString(R.string.gsdk_mediaupload_image_size_error)
            MediaReporter.sendStatus(UPLOAD_PIC_CHECK_PIC, false, 2, errorMsg)
            return
        }
        // Sent only after all four checks have passed.
        MediaReporter.sendStatus(UPLOAD_PIC_CHECK_PIC, true, 0, "")

        // The transfer uses the server-provided parameters; these callbacks may run after the
        // Activity has changed state, and each of them reads the same map.
        UploadStarter.start(uploadParams, path, object : VCloudUploadCallback {
            override fun onSuccess(imageInfo: UploadedImageInfo) {
                MediaReporter.sendStatus(UPLOAD_PIC_UPLOAD_VIDEO_CLOUD, true, 0, "")
                // The same isNeedReview test that chose the first server step chooses the
                // follow-up: a review goes to requestReview, and otherwise the success result is
                // built locally.
                if (isNeedReview(map)) {
                    requestReview(activity, callback, map, imageInfo)
                } else {
                    //不需要审核就直接组装返回数据
                    val cdnUrl =
                        generateVcloudCdnUrl(
                            uploadParams.vCloudCdnHost ?: "",
                            imageInfo.uri,
                            uploadParams.vCloudTemplate ?: ""
                        )
                    // Without a review the result is reported as passed (true), with the local
                    // path, a CDN URL built from host, returned uri and template, the uri itself
                    // and the image details from buildImageResult.
                    callback.onUploadSuccess(
                        UploadImageResult(
                            0,
                            "",
                            true,
                            map[KEY_FILE_PATH],
                            cdnUrl,
                            imageInfo.uri,
                            MediaReporter.buildImageResult(activity, map[KEY_FILE_PATH])
                        ),
                        map[KEY_EXTRA]
                    )
                    StatusReporter.report("gsdk_mediaupload_status_all", 0)
                }
            }

            // Progress values are forwarded as received, tagged with the caller's extra.
            override fun onProgress(progress: Long) {
                callback.onUploading(progress, map[KEY_EXTRA])
            }

            // The caller always gets code 4 with a fixed message, while the status report keeps
            // the uploader's own code and message and falls back to the fixed text when the
            // message is null.
            override fun onFailed(code: Int, message: String?) {
                Timber.tag(TAG).i("upload image ($path) to vcloud fail")
                callback.onUploadFailed(
                    ErrorResponse(
                        4,
                        activity.resources.getString(R.string.gsdk_mediaupload_upload_vcloud_error)
                    ),
                    map[KEY_EXTRA]
                )

                val errorMsg = message ?: activity.resources.getString(R.string.gsdk_mediaupload_upload_vcloud_error)
                MediaReporter.sendStatus(UPLOAD_PIC_UPLOAD_VIDEO_CLOUD, false, code, errorMsg)
            }
        })
    }

    /**
     * Sends the uploaded image's uri, with the image token and optional security policy, for
     * review; UploadSecurityCheckCallback handles the reply. The !! on the token holds because
     * this runs only when isNeedReview is true, a case where uploadGameImage has already rejected
     * a missing token. A null uri is sent as an empty string.
     */
    private fun requestReview(
        activity: Activity,
        callback: UploadImgCallback,
        map: Map<String, String>,
        imageInfo: UploadedImageInfo
    ) {
        val uniqueId = if (mIsBoe) {
            val configService =
                ModuleManager.getService(IGameSdkConfigService::class.java) as IGameSdkConfigService
            configService.getUniqueId()
        } else {
            null
        }
        retrofit.create(MediaUploadApi::class.java)
            .reviewImage(
                uniqueId,
                true,
                ImageInfoReq(
                    map[KEY_IMAGE_TOKEN]!!,
                    ImageInfoData(true, imageInfo.uri ?: ""),
                    "",
                    map[KEY_SECURITY_POLICY] ?: ""
                )
            )
            .enqueue(UploadSecurityCheckCallback(map, callback, activity))
    }

    /**
     * A review is the default. An absent key gives true, "false" in any letter case (for example
     * "FALSE") gives false, and any other value such as "0" or "no" gives true.
     */
    private fun isNeedReview(map: Map<String, String>): Boolean {
        return if (map[KEY_NEED_REVIEW] == null) {
            true
        } else {
            !map[KEY_NEED_REVIEW].equals("false", ignoreCase = true)
        }
    }

    /**
     * Returns false only when path starts with one of the whitelist entries, compared without
     * regard to case; for example, entry "/Storage/Game" matches "/storage/game/a.png". An empty
     * whitelist array means permission is always requested.
     */
    private fun isNeedRequestPermission(path: String?): Boolean {
        if (path == null) {
            return true
        }

        if (pathWhiteList == null) {
            return true
        }

        val length = pathWhiteList!!.length()
        for (i in 0 until length) {
            if (path.startsWith(pathWhiteList!![i].toString(), true)) {
                return false
            }
        }

        return true
    }

    private fun generateVcloudCdnUrl(host: String, uri: String?, template: String): String {
        return "https://${host}/${uri}${template}"
    }

    /**
     * Resumes the upload flows when a permission or pick result arrives. Its Handler uses the main
     * Looper, so onReceiveResult runs on the main thread. It shares the caller's mutable map with
     * the service, so a path written here is seen by the re-entered upload.
     */
    private class UploadResultReceiver(
        private val activity: Activity,
        private val sourceType: Int,
        private val needCrop: Boolean,
        private val map: MutableMap<String, String>,
        private val callback: UploadImgCallback
    ) : ResultReceiver(Handler(Looper.getMainLooper())) {

        /**
         * Result codes that match no branch are ignored, and the callback is not invoked for them.
         */
        override fun onReceiveResult(resultCode: Int, resultData: Bundle) {
            // Plain upload: once both storage grants are present it re-enters uploadGameImage with
            // the same map, and the internal marker set earlier keeps the start log from
            // repeating.
            if (resultCode == REQUEST_CODE_PERMISSION) {
                //申请文件读写权限
                if (resultData.getInt(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED ||
                    resultData.getInt(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                ) {
                    callback.onUploadFailed(
                        ErrorResponse(
                            13,
                            activity.resources.getString(R.string.gsdk_mediaupload_permission_deny_error)
                        ),
                        map[KEY_EXTRA]
                    )

                    val errorMsg =
                        activity.resources.getString(R.string.gsdk_mediaupload_permission_deny_error)
                    MediaReporter.sendStatus(UPLOAD_PIC_AUTHORIZE, false, 13, errorMsg)
                    return
                }
                // The authorize status is sent only on this granted path; a denial sends its
                // failed status before returning.
                MediaReporter.sendStatus(UPLOAD_PIC_AUTHORIZE, true, 0, "")
                ModuleManager.getService(IMediaUploadService::class.java)!!.uploadGameImage(
                    activity,
                    map,
                    callback
                )
            } else if (resultCode == REQUEST_CODE_PERMISSION_ONE_KEY) {
                //申请文件读写权限
                if (resultData.getInt(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED ||
                    resultData.getInt(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                ) {
                    // One-key upload: storage must be granted for both sources and camera as well
                    // for MEDIA_TYPE_CAMERA. Each denial gives code 13 with its own message before
                    // oneKeyUploadGameImage is re-entered.
                    callback.onUploadFailed(
                        ErrorResponse(
                            13,
                            activity.resources.getString(R.string.gsdk_mediaupload_permission_deny_error)
                        ),
                        map[KEY_EXTRA]
                    )

                    val errorMsg =
                        activity.resources.getString(R.string.gsdk_mediaupload_permission_deny_error)
                    MediaReporter.sendStatus(UPLOAD_PIC_AUTHORIZE, false, 13, errorMsg)
                    return
                }
                //在拍摄照片的目录要申请
                if (sourceType == MEDIA_TYPE_CAMERA
                    && resultData.getInt(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED
                ) {
                    callback.onUploadFailed(
                        ErrorResponse(
                            13,
                            activity.resources.getString(R.string.gsdk_mediaupload_camera_permission_deny_error)
                        ),
                        map[KEY_EXTRA]
                    )

                    val errorMsg =
                        activity.resources.getString(R.string.gsdk_mediaupload_camera_permission_deny_error)
                    MediaReporter.sendStatus(UPLOAD_PIC_AUTHORIZE, false, 13, errorMsg)
                    return
                }
                MediaReporter.sendStatus(UPLOAD_PIC_AUTHORIZE, true, 0, "")
                ModuleManager.getService(IMediaUploadService::class.java)!!.oneKeyUploadGameImage(
                    activity, sourceType, needCrop,
                    map,
                    callback
                )
            } else if (resultCode == 203
                || resultCode == REQUEST_CODE_CAMERA
                || resultCode == REQUEST_CODE_SELECT
            ) {
                // A null path from the pick activity is treated as a cancel with code 14 and is
                // also sent to ErrorReporter.
                val filePath = resultData.getString(KEY_FILE_PATH)
                if (filePath == null) {
                    callback.onUploadFailed(
                        ErrorResponse(
                            14,
                            activity.resources.getString(R.string.gsdk_mediaupload_media_access_cancel)
                        ),
                        map[KEY_EXTRA]
                    )

                    ErrorReporter.report(
                        14,
                        activity.resources.getString(R.string.gsdk_mediaupload_media_access_cancel)
                    )
                    return
                } else {
                    // Stores the picked path in the shared map, so uploadGameImage finds it under
                    // KEY_FILE_PATH and runs the full upload from the parameter checks onward.
                    map[KEY_FILE_PATH] = filePath
                    ModuleManager.getService(IMediaUploadService::class.java)!!.uploadGameImage(
                        activity,
                        map,
                        callback
                    )
                }
            }
        }
    }

    /**
     * Same permission and pick handling as UploadResultReceiver but for accessLocalImage. A picked
     * path ends the flow here: it is turned into the access result instead of being uploaded, and
     * the map is only read.
     */
    private class AccessResultReceiver(
        private val activity: Activity,
        private val sourceType: Int,
        private val needCrop: Boolean,
        private val map: Map<String, String>,
        private val callback: AccessImgCallback
    ) : ResultReceiver(Handler(Looper.getMainLooper())) {

        override fun onReceiveResult(resultCode: Int, resultData: Bundle) {
            // Checks the camera grant in this branch too, because accessLocalImage uses
            // REQUEST_CODE_PERMISSION for both source types.
            if (resultCode == REQUEST_CODE_PERMISSION) {
                //申请文件读写权限
                if (resultData.getInt(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED ||
                    resultData.getInt(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                ) {
                    callback.onAccessFailed(
                        ErrorResponse(
                            13,
                            activity.resources.getString(R.string.gsdk_mediaupload_permission_deny_error)
                        )
                    )

                    val errorMsg =
                        activity.resources.getString(R.string.gsdk_mediaupload_permission_deny_error)
                    MediaReporter.sendStatus(UPLOAD_PIC_AUTHORIZE, false, 13, errorMsg)
                    return
                }
                //在拍摄照片的目录要申请
                if (sourceType == MEDIA_TYPE_CAMERA &&
                    resultData.getInt(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED
                ) {
                    callback.onAccessFailed(
                        ErrorResponse(
                            13,
                            activity.resources.getString(R.string.gsdk_mediaupload_camera_permission_deny_error)
                        )
                    )

                    val errorMsg =
                        activity.resources.getString(R.string.gsdk_mediaupload_camera_permission_deny_error)
                    MediaReporter.sendStatus(UPLOAD_PIC_AUTHORIZE, false, 13, errorMsg)
                    return
                }
                MediaReporter.sendStatus(UPLOAD_PIC_AUTHORIZE, true, 0, "")
                // If no service is registered, the call is skipped and the callback is not
                // invoked.
                ModuleManager.getService(IMediaUploadService::class.java)?.accessLocalImage(
                    activity,
                    sourceType, needCrop,
                    map,
                    callback
                )
            } else if (resultCode == 203
                || resultCode == REQUEST_CODE_CAMERA || resultCode == REQUEST_CODE_SELECT
            ) {
                // A null path means cancel with code 14; unlike in the upload receiver, it is not
                // sent to ErrorReporter.
                val filePath = resultData.getString(KEY_FILE_PATH)
                if (filePath == null) {
                    callback.onAccessFailed(
                        ErrorResponse(
                            14,
                            activity.resources.getString(R.string.gsdk_mediaupload_media_access_cancel)
                        )
                    )
                } else {
                    // buildImageResult must return non-null for a picked path, because the !!
                    // throws otherwise.
                    val result = MediaReporter.buildImageResult(activity, filePath)
                    callback.onAccessSuccess(result!!)
                }
            }
        }
    }

    /**
     * Starts the emulator check in every process; the answer arrives later through
     * EmulatorCheckCallback. The RNBridgeApi registration and the settings fetch happen only in
     * the main process, so elsewhere pathWhiteList stays null and storage permission is always
     * requested.
     */
    fun onInit(app: Context?, sdkConfig: SdkConfig?) {
        //初始化模拟器检测的安全基础库监听
        ModuleManager.getService(ISecureService::class.java)?.isEmulatorBackUp(
            EmulatorCheckCallback()
        )

        if (ProcessUtils.isInMainProcess(app)) {
            ModuleManager.getService(IRNService::class.java)?.registerRNAPI(
                RNBridgeApi()
            )
            fetchSettings(app)
        }
    }

    /**
     * Requests app settings and keeps the path_white_list array from the gsdk_media_upload object.
     * A null context skips the request entirely.
     */
    private fun fetchSettings(context: Context?) {
        if (context == null) {
            return
        }

        ModuleManager.getService(IGsdkSettingsService::class.java)
            ?.let { settingsService: IGsdkSettingsService ->
                settingsService.initAPPSettings(null)
                    ?.requestAPPSettings(object : IGsdkSettingsService.SettingsUpdateCallback {
                        override fun onSettingsUpdate(jsonObject: JSONObject?) {
                            // A null update is ignored and leaves the current whitelist in place.
                            if (jsonObject == null) return

                            try {
                                // An update without the gsdk_media_upload object leaves the
                                // whitelist unchanged. An object without the array sets it to
                                // null, which makes isNeedRequestPermission ask for permission for
                                // every path.
                                jsonObject.optJSONObject(SETTINGS_ID)
                                    ?.let { settings: JSONObject ->
                                        pathWhiteList = settings.optJSONArray("path_white_list")
                                    }
                            } catch (e: Exception) {
                                // Parsing errors are only logged; the previous whitelist stays in
                                // effect.
                                Timber.tag(TAG).w(e.localizedMessage)
                            }
                        }
                    })
            }
    }
}

/*
 * Declares the app's Retrofit HTTP endpoints for device auth, the profile, servers, updates,
 * plans, trials, referrals, payment methods, the support chat, and device, program and gift
 * management. Most calls are suspend functions that return a parsed body and throw HttpException
 * on a non-2xx status. The calls that return Response leave status handling to the caller. Those
 * that return ResponseBody or Call also leave parsing or execution to the caller.
 */
package ru.valvotra.vpn.data.api

import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.Query
import ru.valvotra.vpn.data.model.ActivateCodeRequest
import ru.valvotra.vpn.data.model.ActivateCodeResponse
import ru.valvotra.vpn.data.model.AgreementResponse
import ru.valvotra.vpn.data.model.AutoRenewRequest
import ru.valvotra.vpn.data.model.AutoRenewResponse
import ru.valvotra.vpn.data.model.ConnectionResponse
import ru.valvotra.vpn.data.model.DeviceAuthRequest
import ru.valvotra.vpn.data.model.DeviceAuthResponse
import ru.valvotra.vpn.data.model.MeResponse
import ru.valvotra.vpn.data.model.MetrikaRequest
import ru.valvotra.vpn.data.model.NewsResponse
import ru.valvotra.vpn.data.model.OkResponse
import ru.valvotra.vpn.data.model.PaymentMethodsResponse
import ru.valvotra.vpn.data.model.PaymentsHistoryResponse
import ru.valvotra.vpn.data.model.PlansResponse
import ru.valvotra.vpn.data.model.QuickReplyRequest
import ru.valvotra.vpn.data.model.QuickReplyResponse
import ru.valvotra.vpn.data.model.ReferralInfo
import ru.valvotra.vpn.data.model.RevokeGiftResponse
import ru.valvotra.vpn.data.model.SendSupportMessageRequest
import ru.valvotra.vpn.data.model.SendSupportMessageResponse
import ru.valvotra.vpn.data.model.ServerListResponse
import ru.valvotra.vpn.data.model.ShareCodeResponse
import ru.valvotra.vpn.data.model.SlotQuoteResponse
import ru.valvotra.vpn.data.model.SupportMessagesResponse
import ru.valvotra.vpn.data.model.SupportReadResponse
import ru.valvotra.vpn.data.model.SupportUnreadResponse
import ru.valvotra.vpn.data.model.TrialResponse
import ru.valvotra.vpn.data.model.UnlinkDeviceResponse
import ru.valvotra.vpn.data.model.UpdateCheckResponse
import ru.valvotra.vpn.data.model.UploadMediaResponse

interface ValvotraApi {

    /**
     * Suspend variant of device auth, which throws HttpException on a non-2xx reply.
     */
    @POST("/api/web/auth/device")
    suspend fun deviceAuth(@Body body: DeviceAuthRequest): DeviceAuthResponse

    /**
     * Same endpoint as deviceAuth, but not a suspend function: it returns a Call that the caller
     * must execute or enqueue itself, so it can be used outside a coroutine.
     */
    @POST("/api/web/auth/device")
    fun deviceAuthCall(@Body body: DeviceAuthRequest): Call<DeviceAuthResponse>

    /**
     * Wrapped in Response so a non-2xx status reaches the caller instead of throwing
     * HttpException. A null device header is left out of the request.
     */
    @GET("/api/web/me")
    suspend fun me(
        @Header(DEVICE_MANUFACTURER_HEADER) manufacturer: String?,
        @Header(DEVICE_MODEL_HEADER) deviceModel: String?,
    ): Response<MeResponse>

    @GET("/api/web/connection")
    suspend fun connection(): ConnectionResponse

    /**
     * The Response wrapper lets the caller read an error status instead of catching HttpException.
     */
    @GET("/api/web/servers")
    suspend fun getServers(): Response<ServerListResponse>

    @GET("/api/app/update-check")
    suspend fun checkUpdate(): UpdateCheckResponse

    /**
     * Same path as checkUpdate with device_id added, but it returns the raw body unparsed, and the
     * caller owns the ResponseBody and must close it after reading.
     */
    @GET("/api/app/update-check")
    suspend fun checkBetaUpdate(@Query("device_id") deviceId: String): ResponseBody

    @GET("/api/web/plans")
    suspend fun plans(): PlansResponse

    /**
     * Raw body inside Response: the caller checks the status, then parses and closes the body
     * itself.
     */
    @GET("/api/web/banners")
    suspend fun banners(): Response<ResponseBody>

    @POST("/api/web/subscribe/trial")
    suspend fun activateTrial(): TrialResponse

    @POST("/api/web/activate-code")
    suspend fun activateCode(@Body body: ActivateCodeRequest): ActivateCodeResponse

    @DELETE("/api/web/devices/{id}")
    suspend fun unlinkDevice(@Path("id") deviceId: Int): UnlinkDeviceResponse

    @GET("/api/web/referral")
    suspend fun referral(): ReferralInfo

    @POST("/api/web/metrika-client-id")
    suspend fun sendMetrikaClientId(@Body body: MetrikaRequest): OkResponse

    @GET("/api/web/news")
    suspend fun news(): NewsResponse

    @GET("/api/web/agreement")
    suspend fun agreement(): AgreementResponse

    @GET("/api/web/share-code")
    suspend fun shareCode(): ShareCodeResponse

    @POST("/api/web/auto-renew/toggle")
    suspend fun toggleAutoRenew(@Body body: AutoRenewRequest): AutoRenewResponse

    @GET("/api/web/payments/history")
    suspend fun paymentsHistory(): PaymentsHistoryResponse

    @GET("/api/web/payment-methods")
    suspend fun paymentMethods(): PaymentMethodsResponse

    /**
     * The method id is placed in the path, and this call and setPrimaryPaymentMethod both return
     * OkResponse.
     */
    @DELETE("/api/web/payment-methods/{id}")
    suspend fun deletePaymentMethod(@Path("id") methodId: Int): OkResponse

    @POST("/api/web/payment-methods/{id}/primary")
    suspend fun setPrimaryPaymentMethod(@Path("id") methodId: Int): OkResponse

    /**
     * Paged read in which a null after_id or before_id is dropped from the query, so with both
     * null the request carries only limit, which defaults to 50. For example, afterId 120 sends
     * after_id=120&limit=50.
     */
    @GET("/api/web/support/messages")
    suspend fun supportMessages(
        @Query("after_id") afterId: Long? = null,
        @Query("before_id") beforeId: Long? = null,
        @Query("limit") limit: Int = 50,
    ): SupportMessagesResponse

    @POST("/api/web/support/messages")
    suspend fun sendSupportMessage(@Body body: SendSupportMessageRequest): SendSupportMessageResponse

    /**
     * Multipart upload in which the file part carries its own name and headers, while a null text
     * or client_msg_uuid part is left out of the form.
     */
    @Multipart
    @POST("/api/web/support/upload")
    suspend fun uploadSupportMedia(
        @Part file: MultipartBody.Part,
        @Part("text") text: RequestBody? = null,
        @Part("client_msg_uuid") clientMsgUuid: RequestBody? = null,
    ): UploadMediaResponse

    @POST("/api/web/support/quick-reply")
    suspend fun quickReply(@Body body: QuickReplyRequest): QuickReplyResponse

    @GET("/api/web/support/unread")
    suspend fun supportUnread(): SupportUnreadResponse

    @POST("/api/web/support/read")
    suspend fun supportMarkRead(): SupportReadResponse

    /**
     * The requested count is sent as the to query parameter, so slotsQuote(3) requests
     * /api/web/slots/quote?to=3.
     */
    @GET("/api/web/slots/quote")
    suspend fun slotsQuote(@Query("to") targetCount: Int): SlotQuoteResponse

    /**
     * hideProgram, restoreProgram and unlinkProgram all reuse UnlinkDeviceResponse as their result
     * type.
     */
    @POST("/api/web/programs/{id}/hide")
    suspend fun hideProgram(@Path("id") programId: Int): UnlinkDeviceResponse

    @POST("/api/web/programs/{id}/restore")
    suspend fun restoreProgram(@Path("id") programId: Int): UnlinkDeviceResponse

    @DELETE("/api/web/programs/{id}")
    suspend fun unlinkProgram(@Path("id") programId: Int): UnlinkDeviceResponse

    /**
     * Both the grant id and expect_cut are required, and expectCutMs is sent as a plain number, so
     * 5000 becomes expect_cut=5000.
     */
    @DELETE("/api/web/gifts/{id}")
    suspend fun revokeGift(
        @Path("id") grantId: Int,
        @Query("expect_cut") expectCutMs: Long,
    ): RevokeGiftResponse
}

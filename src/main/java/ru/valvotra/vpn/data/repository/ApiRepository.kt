/*
 * Wraps two Retrofit interfaces behind one injectable singleton: ValvotraApi for account, device,
 * support and content calls, and MoneyApi for payment calls. Most methods pass straight through.
 * The three payment creators go through PressKeys, so each request carries an idempotency key, and
 * plan purchases also send the last devicesMaxSeen value set on the repository. A few calls switch
 * to Dispatchers.IO. The blocking handshake, me, banners and getServers inspect the raw response:
 * me throws on failure and flags snapshot answers, while the others turn failures into null.
 */
package ru.valvotra.vpn.data.repository

import android.os.Build
import android.util.Log
import java.io.File
import java.util.concurrent.CancellationException
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.ResponseBody
import retrofit2.HttpException
import ru.valvotra.vpn.data.api.ValvotraApi
import ru.valvotra.vpn.data.api.MoneyApi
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
import ru.valvotra.vpn.data.model.PaymentCreateRequest
import ru.valvotra.vpn.data.model.PaymentCreateResponse
import ru.valvotra.vpn.data.model.PaymentMethodsResponse
import ru.valvotra.vpn.data.model.PaymentStatusResponse
import ru.valvotra.vpn.data.model.PaymentsHistoryResponse
import ru.valvotra.vpn.data.model.PlansResponse
import ru.valvotra.vpn.data.model.QuickPayRequest
import ru.valvotra.vpn.data.model.QuickPayResponse
import ru.valvotra.vpn.data.model.QuickReplyRequest
import ru.valvotra.vpn.data.model.QuickReplyResponse
import ru.valvotra.vpn.data.model.ReferralInfo
import ru.valvotra.vpn.data.model.RevokeGiftResponse
import ru.valvotra.vpn.data.model.SendSupportMessageRequest
import ru.valvotra.vpn.data.model.SendSupportMessageResponse
import ru.valvotra.vpn.data.model.ServerListResponse
import ru.valvotra.vpn.data.model.ShareCodeResponse
import ru.valvotra.vpn.data.model.SlotQuickPayRequest
import ru.valvotra.vpn.data.model.SlotQuoteResponse
import ru.valvotra.vpn.data.model.SupportMessagesResponse
import ru.valvotra.vpn.data.model.SupportReadResponse
import ru.valvotra.vpn.data.model.SupportUnreadResponse
import ru.valvotra.vpn.data.model.TrialResponse
import ru.valvotra.vpn.data.model.UnlinkDeviceResponse
import ru.valvotra.vpn.data.model.UpdateCheckResponse
import ru.valvotra.vpn.data.model.UploadMediaResponse
import ru.valvotra.vpn.domain.connection.SubscriptionDownload
import ru.valvotra.vpn.domain.dr.DrEndpointResolver
import ru.valvotra.vpn.handler.MmkvManager
import ru.valvotra.vpn.pay.PressKeys

/**
 * The class is open, with open members and a protected open deviceHeaders hook, so subclasses can
 * replace single calls. The defaulted pressKeys and resolver let it be built from just the two
 * APIs, keeping idempotency keys only in memory and using a resolver built over an empty address
 * list.
 */
@Singleton
open class ApiRepository @Inject constructor(
    private val api: ValvotraApi,
    private val moneyApi: MoneyApi,
    // Ключи идемпотентности платежей; по умолчанию — в памяти.
    private val pressKeys: PressKeys = PressKeys.inMemory(),
    // По умолчанию — резолвер с пустым списком адресов.
    private val resolver: DrEndpointResolver = DrEndpointResolver({ emptyList() }),
) {
    // Lives on the shared singleton and is read at request time by quickPay, and by createPayment
    // when kind is null. @Volatile makes a value written on one thread visible to the coroutine
    // thread that builds the request; null is passed along as is.
    @Volatile
    var devicesMaxSeen: Int? = null

    // Both the settings read and the network call run on Dispatchers.IO; any exception from
    // api.deviceAuth reaches the caller unchanged.
    suspend fun deviceAuth(deviceId: String): DeviceAuthResponse = withContext(Dispatchers.IO) {
        // ym_uid Метрики уходит в теле handshake
        val ymUid = MmkvManager.decodeSettingsString("ym_uid")
        api.deviceAuth(DeviceAuthRequest(deviceId, ymUid))
    }

    /** Синхронный handshake: токен при успешном ответе, иначе null. */
    fun deviceAuthBlocking(deviceId: String): String? {
        val ymUid = MmkvManager.decodeSettingsString("ym_uid")
        // execute() runs the request on the calling thread and blocks until the response arrives,
        // so callers must be off the main thread. A network failure surfaces as an IOException
        // from execute, while a non-2xx status or a missing body yields null.
        val resp = api.deviceAuthCall(DeviceAuthRequest(deviceId, ymUid)).execute()
        return if (resp.isSuccessful) resp.body()?.token else null
    }

    suspend fun me(): MeResponse = withContext(Dispatchers.IO) {
        // Manufacturer and model go out as request headers; the pair comes from the overridable
        // deviceHeaders, so a subclass can supply its own values.
        val (manufacturer, model) = deviceHeaders()
        val resp = api.me(manufacturer, model)
        val body = resp.body()
        // A non-2xx status or an empty body becomes an HttpException carrying the response, so
        // callers handle one failure type for both cases.
        if (!resp.isSuccessful || body == null) throw HttpException(resp)
        // Ответ пришёл не с живого источника — отмечаем это в MeResponse.
        if (!SubscriptionDownload.sourceOf(resp.raw(), resolver::isRewritable).live) {
            body.copy(fromSnapshot = true)
        } else body
    }

    // Производитель и модель устройства для заголовков /api/me.
    protected open fun deviceHeaders(): Pair<String?, String?> =
        deviceHeaderValue(Build.MANUFACTURER) to deviceHeaderValue(Build.MODEL)

    // This and the following plain delegations add no dispatcher switch and no error handling, so
    // any exception from the API call reaches the caller.
    suspend fun plans(): PlansResponse = api.plans()

    suspend fun activateTrial(): TrialResponse = api.activateTrial()

    // The only delegation in this group that moves to Dispatchers.IO; its result is returned
    // unchanged.
    suspend fun connection(): ConnectionResponse = withContext(Dispatchers.IO) { api.connection() }

    suspend fun referral(): ReferralInfo = api.referral()

    open suspend fun paymentMethods(): PaymentMethodsResponse = api.paymentMethods()

    open suspend fun deletePaymentMethod(id: Int): OkResponse = api.deletePaymentMethod(id)

    open suspend fun setPrimaryPaymentMethod(id: Int): OkResponse = api.setPrimaryPaymentMethod(id)

    open suspend fun unlinkDevice(id: Int): UnlinkDeviceResponse = api.unlinkDevice(id)

    /** Отключить программу. */
    open suspend fun unlinkProgram(id: Int): UnlinkDeviceResponse = api.unlinkProgram(id)

    /** Вернуть отключённую программу. */
    open suspend fun restoreProgram(id: Int): UnlinkDeviceResponse = api.restoreProgram(id)

    /** Скрыть программу. */
    open suspend fun hideProgram(id: Int): UnlinkDeviceResponse = api.hideProgram(id)

    /** Отозвать подарок по id. */
    open suspend fun revokeGift(id: Int, expectCut: Long): RevokeGiftResponse = api.revokeGift(id, expectCut)

    /** Превью пополнения слотов. */
    open suspend fun slotsQuote(to: Int): SlotQuoteResponse = api.slotsQuote(to)

    suspend fun toggleAutoRenew(enabled: Boolean): AutoRenewResponse =
        api.toggleAutoRenew(AutoRenewRequest(enabled))

    suspend fun paymentsHistory(): PaymentsHistoryResponse = api.paymentsHistory()

    // pressKeys.press hands the block an idempotency key, which is passed as the request's
    // idempotencyKey. devicesMaxSeen is read each time the block builds the request.
    open suspend fun quickPay(plan: String, devices: Int, paymentMethodId: Int): QuickPayResponse =
        pressKeys.press { key ->
            moneyApi.quickPay(
                QuickPayRequest(plan, devices, paymentMethodId, devicesMaxSeen),
                idempotencyKey = key,
            )
        }

    // devices_max_seen шлём только при kind == null.
    open suspend fun createPayment(plan: String, devices: Int, paymentMethodType: String = "sbp", kind: String? = null): PaymentCreateResponse =
        pressKeys.press { key ->
            moneyApi.createPayment(
                PaymentCreateRequest(plan, devices, paymentMethodType, kind, if (kind == null) devicesMaxSeen else null),
                idempotencyKey = key,
            )
        }

    // Status lookup takes no idempotency key and bypasses pressKeys.
    open suspend fun paymentStatus(paymentId: String): PaymentStatusResponse =
        moneyApi.paymentStatus(paymentId)

    /** Быстрая оплата слотов: клиент передаёт ожидаемую сумму (expected_amount_rub),
     *  ответ — тот же QuickPayResponse, что у quickPay. */
    open suspend fun slotQuickPay(devices: Int, paymentMethodId: Int, expectedAmountRub: Int): QuickPayResponse =
        pressKeys.press { key ->
            moneyApi.slotQuickPay(
                SlotQuickPayRequest(devices, paymentMethodId, expectedAmountRub),
                idempotencyKey = key,
            )
        }

    suspend fun agreement(): AgreementResponse = api.agreement()

    /** Отправить clientId Метрики на сервер. */
    suspend fun sendMetrikaClientId(clientId: String): OkResponse =
        api.sendMetrikaClientId(MetrikaRequest(clientId))

    suspend fun checkUpdate(): UpdateCheckResponse = api.checkUpdate()

    // Returns the raw ResponseBody unparsed; the caller must read or close it to release the
    // connection.
    suspend fun checkBetaUpdate(deviceId: String): ResponseBody = api.checkBetaUpdate(deviceId)

    open suspend fun activateCode(code: String, deviceId: String): ActivateCodeResponse =
        api.activateCode(ActivateCodeRequest(code, deviceId))

    open suspend fun shareCode(): ShareCodeResponse = api.shareCode()

    suspend fun news(): NewsResponse = api.news()

    // Returns the banner payload as a raw string, leaving parsing to the caller.
    suspend fun banners(): String? = withContext(Dispatchers.IO) {
        try {
            val resp = api.banners()
            // A non-2xx status or a null body yields null; string() reads the whole body into
            // memory at once.
            if (resp.isSuccessful) resp.body()?.string() else null
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Log.e("ApiRepo", "banners failed", e)
            null
        }
    }

    /** Сообщения чата поддержки: новее after_id или старее before_id. */
    open suspend fun supportMessages(
        afterId: Long? = null,
        beforeId: Long? = null,
        limit: Int = 50,
    ): SupportMessagesResponse = api.supportMessages(afterId, beforeId, limit)

    /** Написать в поддержку. clientMsgUuid — идентификатор сообщения на клиенте. */
    open suspend fun sendSupportMessage(
        text: String,
        clientMsgUuid: String? = null,
    ): SendSupportMessageResponse = api.sendSupportMessage(SendSupportMessageRequest(text, clientMsgUuid))

    /** Отметить сообщения поддержки прочитанными. */
    suspend fun supportMarkRead(): SupportReadResponse = api.supportMarkRead()

    // Быстрый ответ по id вопроса.
    open suspend fun quickReply(
        questionId: String,
        clientMsgUuid: String? = null,
    ): QuickReplyResponse = api.quickReply(QuickReplyRequest(questionId, clientMsgUuid))

    /** Загрузка фото/видео в чат поддержки (multipart). */
    open suspend fun uploadSupportMedia(
        file: File,
        mimeType: String,
        text: String? = null,
        clientMsgUuid: String? = null,
    ): UploadMediaResponse {
        // The extension only names the uploaded part. For example, "video/quicktime" gives
        // upload.mp4, "image/png" gives upload.png, and "image/webp" or "image/jpeg" give
        // upload.jpg. The part's declared content type is still the given mimeType.
        val ext = when {
            mimeType.startsWith("video") -> "mp4"
            mimeType.contains("png") -> "png"
            else -> "jpg"
        }
        // toMediaType throws IllegalArgumentException for a malformed mimeType before any request
        // is sent; the file itself is streamed from disk when the body is written.
        val body = file.asRequestBody(mimeType.toMediaType())
        val part = MultipartBody.Part.createFormData("file", "upload.$ext", body)
        // The optional text and client message id become plain-text parts, or stay null when not
        // given.
        val textBody = text?.toRequestBody("text/plain".toMediaType())
        val clientMsgBody = clientMsgUuid?.toRequestBody("text/plain".toMediaType())
        return api.uploadSupportMedia(part, textBody, clientMsgBody)
    }

    /** Счётчик непрочитанных ответов поддержки. */
    suspend fun supportUnread(): SupportUnreadResponse = api.supportUnread()

    // A null result covers a non-2xx status, a missing body and any thrown exception alike;
    // exceptions are also logged under the ApiRepo tag.
    suspend fun getServers(): ServerListResponse? = withContext(Dispatchers.IO) {
        try {
            val response = api.getServers()
            if (response.isSuccessful) response.body() else null
        } catch (e: Exception) {
            Log.e("ApiRepo", "getServers failed", e)
            null
        }
    }
}

/*
 * Retrofit suspend endpoints that create a payment, poll its status and make quick payments, with
 * a separate quick-pay route for slots. Each POST takes an optional Idempotency-Key header, which
 * Retrofit leaves out when it is null. Results are not wrapped in Response, so a non-2xx reply is
 * thrown as HttpException.
 */
package ru.valvotra.vpn.data.api

import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Query
import ru.valvotra.vpn.data.model.PaymentCreateRequest
import ru.valvotra.vpn.data.model.PaymentCreateResponse
import ru.valvotra.vpn.data.model.PaymentStatusResponse
import ru.valvotra.vpn.data.model.QuickPayRequest
import ru.valvotra.vpn.data.model.QuickPayResponse
import ru.valvotra.vpn.data.model.SlotQuickPayRequest

interface MoneyApi {

    @POST("/api/web/payment/create")
    suspend fun createPayment(
        @Body body: PaymentCreateRequest,
        @Header("Idempotency-Key") idempotencyKey: String? = null,
    ): PaymentCreateResponse

    @GET("/api/web/payment/status")
    suspend fun paymentStatus(@Query("payment_id") paymentId: String): PaymentStatusResponse

    @POST("/api/web/quick-pay")
    suspend fun quickPay(
        @Body body: QuickPayRequest,
        @Header("Idempotency-Key") idempotencyKey: String? = null,
    ): QuickPayResponse

    /**
     * Returns the same QuickPayResponse as quickPay, but takes a different request body.
     */
    @POST("/api/web/slots/quick-pay")
    suspend fun slotQuickPay(
        @Body body: SlotQuickPayRequest,
        @Header("Idempotency-Key") idempotencyKey: String? = null,
    ): QuickPayResponse
}

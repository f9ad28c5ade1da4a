/*
 * Wraps the authenticated order and coupon endpoints of S7SHApiClient, turning JSON responses into
 * S7SHRemoteOrder values, message triples or raw data objects. Read calls URL-encode the order
 * reference into the path, while the quote calls send input values with digits normalized and
 * internal underscore keys removed. create hashes each request into a fingerprint and keeps one
 * idempotency key per fingerprint in SharedPreferences until the server confirms. It then caches
 * the confirmed order in memory, so an identical later call returns that order without posting
 * again.
 */
package com.garvevan.services.data.repository

import android.content.Context
import android.content.SharedPreferences
import com.garvevan.services.core.input.EnglishDigits
import com.garvevan.services.core.network.S7SHApiClient
import com.garvevan.services.data.remote.S7SHApiParsers
import com.garvevan.services.data.remote.S7SHRemoteOrder
import java.net.URLEncoder
import java.security.MessageDigest
import java.util.Locale
import java.util.UUID
import org.json.JSONObject

/** Server-backed order repository. */
class S7SHOrdersRepository(
  context: Context,
  private val api: S7SHApiClient = S7SHApiClient(context.applicationContext)
) {
  /**
   * Maps request fingerprint to idempotency key; an entry lives from just before the POST until a
   * confirmed order is cached.
   */
  private val pending = context.applicationContext.getSharedPreferences("s7sh_pending_orders", Context.MODE_PRIVATE)
  /**
   * Held in memory only, so it resets with each new repository instance or process.
   */
  private val confirmed = mutableMapOf<String, S7SHRemoteOrder>()
  suspend fun list(): List<S7SHRemoteOrder> {
    val result = api.get("orders", authenticated = true)
    return S7SHApiParsers.orders(result.optJSONArray("data"))
  }

  suspend fun show(reference: String): S7SHRemoteOrder {
    // URLEncoder does form encoding, so a slash becomes %2F and a space becomes '+', keeping the
    // reference a single path segment.
    val escaped = URLEncoder.encode(reference, "UTF-8")
    val result = api.get("orders/$escaped", authenticated = true)
    return S7SHApiParsers.order(result.getJSONObject("data"))
  }

  suspend fun conversation(reference: String): List<Triple<Long, String, String>> {
    val escaped = URLEncoder.encode(reference, "UTF-8")
    val result = api.get("orders/$escaped/conversation", authenticated = true)
    // A missing data array yields an empty list; items missing fields get id 0 and empty strings.
    val items = result.optJSONArray("data") ?: return emptyList()
    return (0 until items.length()).map {
      val item = items.getJSONObject(it)
      Triple(item.optLong("id"), item.optString("sender_type"), item.optString("message"))
    }
  }

  suspend fun sendMessage(reference: String, message: String, code: Boolean = false) {
    val escaped = URLEncoder.encode(reference, "UTF-8")
    // The code flag switches both the endpoint and the JSON key that carries the text.
    val endpoint = if (code) "orders/$escaped/code" else "orders/$escaped/conversation"
    api.post(endpoint, JSONObject().put(if (code) "code" else "message", message), authenticated = true)
  }

  suspend fun checkBalance(
    serviceId: Long,
    packageId: Long?,
    quantity: Long,
    inputPayload: Map<String, String>,
    couponCode: String
  ): JSONObject {
    // Both internal keys are left out of the quote input, and values have their digits normalized
    // first.
    val body = JSONObject()
      .put("service_id", serviceId)
      .put("quantity", quantity)
      .put(
        "input_payload",
        JSONObject(
          inputPayload
            .filterKeys { it != "_uid_receipt" && it != "_checkout_coupon" }
            .mapValues { EnglishDigits.normalize(it.value) }
        )
      )
    if (packageId != null) body.put("package_id", packageId)
    // A blank coupon is omitted; otherwise it is sent trimmed but in its original case.
    if (!couponCode.isBlank()) body.put("coupon_code", couponCode.trim())
    val result = api.post("orders/balance-check", body, authenticated = true)
    return result.getJSONObject("data")
  }

  suspend fun previewCoupon(
    serviceId: Long,
    packageId: Long?,
    quantity: Long,
    inputPayload: Map<String, String>,
    code: String
  ): CouponPreview {
    val body = JSONObject()
      .put("service_id", serviceId)
      .put("quantity", quantity)
      .put(
        "input_payload",
        JSONObject(
          inputPayload
            .filterKeys { it != "_uid_receipt" }
            .mapValues { EnglishDigits.normalize(it.value) }
        )
      )
      .put("code", code.trim())
    if (packageId != null) body.put("package_id", packageId)
    val data = api.post("coupons/preview", body, authenticated = true).getJSONObject("data")
    // currency_precision defaults to 2 and is clamped to 0..6, so a value of 9 becomes 6.
    return CouponPreview(
      code = data.getString("code"), subtotalMinor = data.getLong("subtotal_minor"),
      discountMinor = data.getLong("discount_minor"), finalMinor = data.getLong("final_minor"),
      currency = data.getString("currency"),
      precision = data.optInt("currency_precision", 2).coerceIn(0, 6)
    )
  }

  suspend fun create(
    serviceId: Long,
    packageId: Long?,
    quantity: Long,
    inputPayload: Map<String, String>,
    couponCode: String? = null,
    expectedSubtotalMinor: Long? = null,
    expectedTotalMinor: Long? = null,
    idempotencyKey: String? = null
  ): S7SHRemoteOrder {
    // Fails with IllegalArgumentException before any hashing, storage or network work.
    require(quantity > 0) { "Quantity must be greater than zero." }
    val payload = JSONObject()
    inputPayload.mapValues { EnglishDigits.normalize(it.value) }.forEach(payload::put)
    // _uid_receipt is excluded and keys are sorted, so changing the receipt or map order keeps the
    // same fingerprint. The hashed text uses raw, unnormalized values and the untrimmed coupon,
    // e.g. "5|null|2|{a=1}|null".
    val fingerprintPayload =
      inputPayload
        .filterKeys { it != "_uid_receipt" }
        .toSortedMap()
    val fingerprint =
      "$serviceId|$packageId|$quantity|$fingerprintPayload|$couponCode"
        .toByteArray(Charsets.UTF_8)
        .let { MessageDigest.getInstance("SHA-256").digest(it) }
        .joinToString("") { "%02x".format(it) }
    // A request that already succeeded on this instance returns the cached order.
    confirmed[fingerprint]?.let {
      return it
    }

    // A caller-supplied key skips storage entirely. Locking on the preferences object lets
    // concurrent calls with one fingerprint share a single generated key.
    val key =
      idempotencyKey ?: synchronized(pending) {
        pending.getString(fingerprint, null)
          ?: UUID.randomUUID().toString().also { fresh ->
            // Persist before the POST: if the process dies while the network write
            // is in flight, the next attempt can reuse this exact key.
            check(pending.edit().putString(fingerprint, fresh).commit()) {
              "تعذر حفظ مرجع الطلب. حاول مجددًا."
            }
          }
      }
    val body =
      JSONObject()
        .put("service_id", serviceId)
        .put("quantity", quantity)
        .put("input_payload", payload)
        .put("idempotency_key", key)
    if (expectedTotalMinor != null) body.put("expected_total_minor", expectedTotalMinor)
    if (expectedSubtotalMinor != null) body.put("expected_subtotal_minor", expectedSubtotalMinor)
    if (packageId != null) body.put("package_id", packageId)
    couponCode?.trim()?.takeIf(String::isNotEmpty)?.let { body.put("coupon_code", it.uppercase(Locale.ROOT)) }
    // Any exception here leaves the stored key in place, so a retry with the same data reuses it.
    val data = api.post("orders", body, authenticated = true).getJSONObject("data")
    val order = S7SHApiParsers.order(data)
    // An incomplete confirmation throws IllegalStateException without caching, keeping the key for
    // the next attempt.
    check(order.id > 0 && order.reference.isNotBlank()) {
      "لم يصل تأكيد الطلب. أعد المحاولة بنفس البيانات."
    }
    confirmed[fingerprint] = order
    // The commit result is not checked here, unlike the write before the POST.
    pending.edit().remove(fingerprint).commit()
    return order
  }
}

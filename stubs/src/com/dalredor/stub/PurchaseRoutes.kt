// Stand-in API server: the [purchase] endpoints. Its payment page (/pay) is a plain stand-in for the
// billing service: it always answers unpaid and never marks a user paid.
package com.dalredor.stub

import org.json.JSONArray
import org.json.JSONObject

internal fun StubServer.installPurchaseRoutes() {
  // Plans in the shape PurchaseParser.parse reads: subscriptions[] {ID, name, duration (days),
  // price, DiscountPrice when the plan has its own reduced price}, payurl, and with a session the
  // user's status: days left (paid users with an end) and topmessage.
  route("/subscribers") { req ->
    val out = JSONObject()
      .put("status", true)
      .put("subscriptions", jsonArrayOf(purchasePlans().map { plan ->
        JSONObject()
          .put("ID", plan.getLong("id"))
          .put("name", plan.getString("title"))
          .put("duration", plan.getInt("months") * 30)
          .put("price", plan.getLong("price"))
          .apply { if (plan.has("discount_price")) put("DiscountPrice", plan.getLong("discount_price")) }
      }))
      .put("payurl", "$baseUrl/pay")
    val user = data.sessionUser(req)
    if (user != null) {
      val userId = user.getLong("id")
      val daysLeft = paidDaysLeft(userId)
      when {
        daysLeft > 0 -> out.put("days", daysLeft)
        data.isPaid(userId) -> out.put("days", 0).put("topmessage", "اشتراک شما فعال است")
        else -> out.put("days", 0).put("topmessage", "${user.getString("name")}، شما اشتراک فعالی ندارید")
      }
    }
    StubResponse.json(out)
  }

  // A discount code {code, userID, planID}: {success, message, percentage, subscriptions (the plan
  // ids it covers: all, as the codes in the data name no plans), price, discounted_price}.
  // An empty or unknown code answers success=false with its message (200, so the app shows it).
  route("/discount") { req ->
    data.requireUser(req)
    val code = req.param("code").orEmpty().trim()
    val planId = req.param("planID", "planId", "plan")?.toLongOrNull()
    val plan = purchasePlans().firstOrNull { it.getLong("id") == planId }
    val discount = data.catalog.optJSONArray("discounts")?.objects()
      ?.firstOrNull { it.getString("code").equals(code, ignoreCase = true) }
    val out = JSONObject()
    when {
      code.isEmpty() -> out.put("success", false).put("message", "کد تخفیف وارد نشده است")
      discount == null -> out.put("success", false).put("message", "کد تخفیف «$code» معتبر نیست")
      plan == null -> out.put("success", false).put("message", "پلن انتخاب شده معتبر نیست")
      else -> {
        val percent = discount.getInt("percent")
        val base = planBasePrice(plan)
        out.put("success", true)
          .put("message", "کد تخفیف $percent٪ اعمال شد")
          .put("percentage", percent)
          .put("subscriptions", jsonArrayOf(purchasePlans().map { it.getLong("id") }))
          .put("price", plan.getLong("price"))
          .put("discounted_price", (base - base * percent / 100).coerceAtLeast(0))
      }
    }
    StubResponse.json(out)
  }

  // The payment page stand-in (payurl): a plain page that never takes a payment and never sets
  // anyone paid; it always answers "payment not completed".
  route("/pay") { req ->
    val planId = req.param("plan", "subscriptionsID")?.toLongOrNull()
    val plan = purchasePlans().firstOrNull { it.getLong("id") == planId }
    val code = req.param("code").orEmpty()
    val percent = data.catalog.optJSONArray("discounts")?.objects()
      ?.firstOrNull { it.getString("code").equals(code, ignoreCase = true) }?.getInt("percent") ?: 0
    val amount = plan?.let { val base = planBasePrice(it); (base - base * percent / 100).coerceAtLeast(0) }
    val html = buildString {
      append("<!doctype html><html dir=\"rtl\"><head><meta charset=\"utf-8\"><title>پرداخت</title></head><body>")
      append("<h1>پرداخت انجام نشد</h1>")
      append("<p>این صفحه جایگزین درگاه پرداخت است و پرداختی انجام نمی‌دهد.</p>")
      if (plan != null) append("<p>پلن: ${htmlEscape(plan.getString("title"))} - مبلغ: $amount تومان</p>")
      append("<p>کاربر: ${htmlEscape(req.param("userID", "user").orEmpty())}</p>")
      if (code.isNotEmpty()) append("<p>کد تخفیف: ${htmlEscape(code)}</p>")
      append("</body></html>")
    }
    StubResponse(200, "text/html; charset=utf-8", html.toByteArray())
  }
}

private fun StubServer.purchasePlans(): List<JSONObject> =
  (data.catalog.optJSONArray("plans") ?: JSONArray()).objects()

/** The plan's own reduced price when it is above zero and below the price, else the price. */
private fun planBasePrice(plan: JSONObject): Long {
  val price = plan.getLong("price")
  val own = plan.optLong("discount_price", 0L)
  return if (own in 1 until price) own else price
}

/** Whole days left of a paid user's time (rounded up), 0 when unpaid or without an end. */
private fun StubServer.paidDaysLeft(userId: Long): Int {
  if (!data.isPaid(userId)) return 0
  val end = data.paidUntil[userId] ?: return 0
  val left = end - System.currentTimeMillis()
  return if (left <= 0) 0 else ((left + 86_399_999L) / 86_400_000L).toInt()
}

private fun htmlEscape(s: String): String =
  s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")

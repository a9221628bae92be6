/*
 * Turns loosely shaped JSON server replies into SubscribersResponse and DiscountResponse values.
 * Each field is looked up under several key spellings, first on the root object and then inside a
 * nested "data" object, and the first usable value wins. Lenient helpers accept numbers given as
 * JSON numbers or as strings, including Persian and Arabic-Indic digits that normalizeDigits maps
 * to ASCII before parsing. Bad input makes parse return null but makes parseDiscount return a
 * failed DiscountResponse. The object holds no state, so calls can come in any order.
 */
package com.dalredor.nativescreen.purchase

import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener

object PurchaseParser {

    /**
     * Returns null for null, blank or unparsable text, and for any top-level value that is neither
     * an array nor an object. A bare array is read as the plan list with an empty payUrl and null
     * days and topMessage.
     */
    fun parse(json: String?): SubscribersResponse? {
        if (json.isNullOrBlank()) return null

        // runCatching turns a tokenizer exception into null; an unquoted word such as abc still
        // parses as a String and ends in the else branch.
        val any = runCatching { JSONTokener(json).nextValue() }.getOrNull() ?: return null

        return when (any) {

            // ارریِ پلن‌ها
            is JSONArray -> {
                val plans = parsePlans(any)
                SubscribersResponse(
                    plans = plans,
                    payUrl = "",
                    days = null,
                    topMessage = null
                )
            }

            // آبجکت با data.{...}
            is JSONObject -> {
                val root: JSONObject = any
                val data: JSONObject? = root.optJSONObject("data")

                // ارریِ پلن‌ها ممکن است داخل data.subscriptions یا data.plans یا مستقیم subscriptions/plans باشد
                val plansArr = root.optJSONArray("subscriptions")
                    ?: data?.optJSONArray("subscriptions")
                    ?: root.optJSONArray("plans")
                    ?: data?.optJSONArray("plans")

                // A null plansArr gives an empty list here.
                val plans = parsePlans(plansArr)
                val finalPlans = if (plans.isEmpty()) {
                    val maybePlans = root.opt("subscriptions")
                    if (maybePlans is JSONArray) {
                        emptyList()
                    } else {
                        parsePlansFromLegacyArray(root.opt("subscriptions"))
                    }
                } else plans

                // payurl اگر در data باشد
                val payUrl = pickString(root, listOf("payurl", "payUrl", "pay_url"))
                    ?: pickString(data, listOf("payurl", "payUrl", "pay_url"))
                    ?: ""

                // A root value that does not parse as an Int gives null, so the lookup falls
                // through to data. For example "۳۰" becomes 30, but "30 " gives null because
                // optIntLenient does not trim.
                val days: Int? = root.optIntLenient("days")
                    ?: data?.optIntLenient("days")

                // pickString stringifies non-string values, so a numeric topmessage becomes its
                // text.
                val topMsg: String? = pickString(root, listOf("topmessage", "topMessage"))
                    ?: pickString(data, listOf("topmessage", "topMessage"))

                SubscribersResponse(
                    plans = finalPlans,
                    payUrl = payUrl,
                    days = days,
                    topMessage = topMsg
                )
            }

            else -> null
        }
    }

    /**
     * Never returns null; blank or non-object input gives success=false with a fixed message, 0
     * percent and no ids.
     */
    fun parseDiscount(json: String?): DiscountResponse {
        if (json.isNullOrBlank()) {
            return DiscountResponse(
                success = false,
                message = "پاسخ نامعتبر است",
                percentage = 0,
                subscriptionIds = emptySet()
            )
        }

        // A top-level array or plain value is rejected the same way as unparsable text.
        val any = runCatching { JSONTokener(json).nextValue() }.getOrNull()
        val root = any as? JSONObject ?: return DiscountResponse(
            success = false,
            message = "پاسخ نامعتبر است",
            percentage = 0,
            subscriptionIds = emptySet()
        )

        val data = root.optJSONObject("data")

        // پشتیبانی از هر دو فرم {success,message,percentage} و {flag,msg,subscriptions}
        val success = root.optBoolLenient("success") == true
            || root.optBoolLenient("flag") == true
            || data?.optBoolLenient("success") == true
            || data?.optBoolLenient("flag") == true

        // message stays null when no key holds non-blank text.
        val message = pickString(root, listOf("message", "msg"))
            ?: pickString(data, listOf("message", "msg"))

        // Keys are tried in order on root, then on data. For example {"discount":"۲۰٪"} normalizes
        // to "20٪", toIntOrNull fails, and the regex extracts 20.
        val percentage = readPercent(
            root,
            listOf("percentage", "discountPercent", "discount_percentage", "percent", "off_percent", "discount")
        )
            ?: readPercent(
                data,
                listOf("percentage", "discountPercent", "discount_percentage", "percent", "off_percent", "discount")
            )
            ?: 0
        // Negative percentages become 0; values above 100 are passed on unchanged.
        val percent = percentage.coerceAtLeast(0)


        // An insertion-ordered set, so an id found under several keys appears once, in the order
        // it was first seen.
        val subscriptionIds = linkedSetOf<Long>()
        // Arrays are flattened recursively, and objects contribute the first present id key. Ids
        // that are not positive or do not parse are skipped silently.
        fun appendSubscriptionIds(raw: Any?) {
            if (raw == null || raw == JSONObject.NULL) return
            when (raw) {
                is JSONArray -> {
                    for (i in 0 until raw.length()) appendSubscriptionIds(raw.opt(i))
                }
                is JSONObject -> {
                    val id = raw.optLongLenient("ID")
                        ?: raw.optLongLenient("id")
                        ?: raw.optLongLenient("planID")
                        ?: raw.optLongLenient("planId")
                        ?: raw.optLongLenient("subscriptionsID")
                    if (id != null && id > 0L) subscriptionIds.add(id)
                }
                is Number -> {
                    val id = raw.toLong()
                    if (id > 0L) subscriptionIds.add(id)
                }
                is String -> {
                    val text = normalizeDigits(raw)
                    // A string with commas or spaces is read as a list. For example "۱۲, 7"
                    // normalizes to "12, 7" and splits into "12", "" and "7"; the empty piece
                    // fails toLongOrNull and is dropped, leaving 12 and 7.
                    if (text.contains(",") || text.contains(" ")) {
                        text.split(',', ' ')
                            .mapNotNull { it.trim().toLongOrNull() }
                            .filter { it > 0L }
                            .forEach { subscriptionIds.add(it) }
                    } else {
                        text.trim().toLongOrNull()?.takeIf { it > 0L }?.let { subscriptionIds.add(it) }
                    }
                }
                else -> {
                    // Other values, such as Booleans, are stringified; "true" does not parse and
                    // adds nothing.
                    normalizeDigits(raw.toString()).replace(",", "").trim().toLongOrNull()
                        ?.takeIf { it > 0L }?.let { subscriptionIds.add(it) }
                }
            }
        }

        // All twelve lookups run, so ids from root and data are merged rather than stopping at the
        // first hit.
        appendSubscriptionIds(root.opt("subscriptions"))
        appendSubscriptionIds(root.opt("subscription_ids"))
        appendSubscriptionIds(root.opt("subscriptionsID"))
        appendSubscriptionIds(root.opt("plans"))
        appendSubscriptionIds(root.opt("planID"))
        appendSubscriptionIds(root.opt("planId"))
        appendSubscriptionIds(data?.opt("subscriptions"))
        appendSubscriptionIds(data?.opt("subscription_ids"))
        appendSubscriptionIds(data?.opt("subscriptionsID"))
        appendSubscriptionIds(data?.opt("plans"))
        appendSubscriptionIds(data?.opt("planID"))
        appendSubscriptionIds(data?.opt("planId"))

        return DiscountResponse(success, message, percent, subscriptionIds)
    }

    // ---------------------------------------------------------------------

    private fun parsePlans(arr: JSONArray?): List<SubscriptionPlan> {
        // Builds one plan per usable entry, keeping the array's order.
        if (arr == null || arr.length() == 0) return emptyList()
        val out = ArrayList<SubscriptionPlan>(arr.length())
        for (i in 0 until arr.length()) {
            // Entries that are not objects are skipped.
            val o = arr.optJSONObject(i) ?: continue
            val id = o.optLongLenient("ID") ?: o.optLongLenient("id") ?: 0L
            // Entries without a positive ID or id are dropped, so every returned plan has id > 0.
            if (id <= 0L) continue
            val name = o.optString("name", "")
            // A missing or unparsable duration, price or discount defaults to 0.
            val duration = o.optIntLenient("duration") ?: 0
            val price = o.optLongLenient("price") ?: 0L
            val discount: Long = o.optLongLenient("DiscountPrice")
                ?: o.optLongLenient("discountPrice")
                ?: 0L

            out += SubscriptionPlan(
                id = id,
                name = name,
                durationDays = duration,
                price = price,
                discountPrice = discount
            )
        }
        return out
    }

    /**
     * Returns the first key whose value converts; a key holding an unconvertible value is passed
     * over for the next one.
     */
    private fun readPercent(obj: JSONObject?, keys: List<String>): Int? {
        if (obj == null) return null
        keys.forEach { k ->
            val v = obj.opt(k)
            val value = toPercentInt(v)
            if (value != null) return value
        }
        return null
    }

    /**
     * Numbers are truncated, so 12.7 gives 12; Booleans and other types give null.
     */
    private fun toPercentInt(v: Any?): Int? {
        return when (v) {
            is Number -> v.toInt()
            is String -> {
                val text = normalizeDigits(v).trim()
                if (text.isBlank()) null
                else text.toIntOrNull() ?: Regex("-?\\d+").find(text)?.value?.toIntOrNull()
            }
            else -> null
        }
    }

    private fun parsePlansFromLegacyArray(raw: Any?): List<SubscriptionPlan> {
        val arr = raw as? JSONArray ?: return emptyList()
        return parsePlans(arr)
    }

    /**
     * Values are stringified and trimmed, so a number 5 gives "5"; JSON null and blank strings are
     * skipped.
     */
    private fun pickString(obj: JSONObject?, keys: List<String>): String? {
        if (obj == null) return null
        keys.forEach { k ->
            val v = obj.opt(k)
            if (v != null && v != JSONObject.NULL) {
                val s = v.toString().trim()
                if (s.isNotBlank()) return s
            }
        }
        return null
    }

    // ---------------------------------------------------------------------
    // Lenient helpers (برای عدد/بولین/اعداد فارسی)
    // ---------------------------------------------------------------------

    private fun JSONObject.optIntLenient(key: String): Int? {
        // Unlike optLongLenient, this neither trims nor strips commas, so "1,000" gives null; JSON
        // null stringifies to "null" and also gives null.
        val v = this.opt(key) ?: return null
        return when (v) {
            is Number -> v.toInt()
            is String -> normalizeDigits(v).toIntOrNull()
            else -> normalizeDigits(v.toString()).toIntOrNull()
        }
    }

    /**
     * Commas are removed before parsing, so "۱,۲۰۰,۰۰۰" becomes 1200000.
     */
    private fun JSONObject.optLongLenient(key: String): Long? {
        val v = this.opt(key) ?: return null
        return when (v) {
            is Number -> v.toLong()
            is String -> normalizeDigits(v).replace(",", "").trim().toLongOrNull()
            else -> normalizeDigits(v.toString()).replace(",", "").trim().toLongOrNull()
        }
    }

    private fun JSONObject.optBoolLenient(key: String): Boolean? {
        // Any non-zero number is true. For strings, "1" is true, and "true", "ok" and "success"
        // are true regardless of case; every other string is false. Other types give null.
        val v = this.opt(key) ?: return null
        return when (v) {
            is Boolean -> v
            is Number -> v.toInt() != 0
            is String -> v == "1" || v.equals("true", true) || v.equals("ok", true) || v.equals("success", true)
            else -> null
        }
    }

    private fun normalizeDigits(value: String): String {
        if (value.isEmpty()) return value
        return buildString(value.length) {
            value.forEach { ch ->
                append(
                    when (ch) {
                        in '۰'..'۹' -> '0' + (ch - '۰')
                        in '٠'..'٩' -> '0' + (ch - '٠')
                        else -> ch
                    }
                )
            }
        }
    }
}

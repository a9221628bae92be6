/*
 * Checks PurchaseParser's two entry points on answers of many shapes: parse for the plan list and
 * parseDiscount for the discount-code reply. parse gives null for text that is not a JSON array or
 * object. Otherwise it gives a result with plans, payUrl, days and topMessage, reading numbers
 * leniently. parseDiscount always gives a result; an unusable body yields success false and a
 * fixed message.
 */
package com.dalredor.purchase

import com.dalredor.nativescreen.purchase.PurchaseParser
import com.dalredor.nativescreen.purchase.SubscriptionPlan
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PurchaseParserTest {

  @Test
  fun plansFromEveryShape() {
    // Null, blank, malformed JSON and a bare number all give null; each input doubles as the
    // assertion message.
    listOf(null, "  ", "nope{", "42").forEach { assertNull(it, PurchaseParser.parse(it)) }

    // A bare array: lenient numbers (Persian digits, thousands commas), entries without a positive id skipped.
    val bare = PurchaseParser.parse(
      """[{"id":"۵","name":"n","duration":"۳۰","price":"1,500,000","discountPrice":"۱۲۰۰۰۰۰"},{"id":0},{"ID":-3},"x",{"ID":7}]"""
    )!!
    // Persian digits and thousands commas become numbers; ids 0 and -3 and the string entry are
    // dropped; "ID" also works; missing fields default to "" and 0.
    assertEquals(listOf(SubscriptionPlan(5, "n", 30, 1_500_000, 1_200_000), SubscriptionPlan(7, "", 0, 0, 0)), bare.plans)
    // A bare array has no pay URL, days or top message: "" for the URL, null for the other two.
    assertEquals("", bare.payUrl)
    assertNull(bare.days)
    assertNull(bare.topMessage)

    // An object: plans under data, payurl/days/topmessage from data when the root has none usable.
    val wrapped = PurchaseParser.parse(
      """{"days":"abc","topmessage":" ","data":{"plans":[{"ID":2,"price":10,"DiscountPrice":8,"discountPrice":9}],
         "pay_url":"https://pay.example/p","days":"۱۲","topMessage":"hi"}}"""
    )!!
    // With both "DiscountPrice" (8) and "discountPrice" (9) present, the capitalised key wins.
    assertEquals(listOf(SubscriptionPlan(2, "", 0, 10, 8)), wrapped.plans)
    assertEquals("https://pay.example/p", wrapped.payUrl)
    // The root's days "abc" and blank topmessage are unusable, so both come from data, and "۱۲"
    // reads as 12.
    assertEquals(12, wrapped.days)
    assertEquals("hi", wrapped.topMessage)

    // Root subscriptions win over data; an object without plans gives an empty list (shown as an error).
    assertEquals(listOf(1L), PurchaseParser.parse("""{"subscriptions":[{"id":1}],"data":{"plans":[{"id":2}]}}""")!!.plans.map { it.id })
    // A non-array subscriptions value still gives a result, with an empty plan list.
    assertTrue(PurchaseParser.parse("""{"subscriptions":"none"}""")!!.plans.isEmpty())
  }

  @Test
  fun discountAnswers() {
    // Null, empty, an array and non-JSON text each fail with the same fixed message.
    listOf(null, "", "[1]", "oops").forEach {
      val bad = PurchaseParser.parseDiscount(it)
      assertFalse(bad.success)
      assertEquals("پاسخ نامعتبر است", bad.message)
    }

    // flag "1" succeeds; Persian percent text; ids from a "3, 5" string in data.
    val flagged = PurchaseParser.parseDiscount("""{"flag":"1","msg":"ok","data":{"percent":"۲۵٪","planId":"3, 5"}}""")
    // flag "1" counts as success, "۲۵٪" reads as 25, and "3, 5" splits into ids 3 and 5.
    assertTrue(flagged.success)
    assertEquals("ok", flagged.message)
    assertEquals(25, flagged.percentage)
    assertEquals(setOf(3L, 5L), flagged.subscriptionIds)

    // data.success counts; an unusable first percent key falls to the next; 25.9 truncates; ids
    // from numbers, objects and nested arrays, deduplicated, non-positive dropped.
    val mixed = PurchaseParser.parseDiscount(
      """{"success":false,"percentage":"abc","discount":25.9,"subscriptions":[3,{"planID":"7"},[9,0]],"plans":"3","data":{"success":"true"}}"""
    )
    // A root success false is overridden by data.success "true"; "abc" is skipped for discount
    // 25.9, which truncates to 25; the ids keep first-seen order, with the repeated 3 merged and 0
    // dropped.
    assertTrue(mixed.success)
    assertEquals(25, mixed.percentage)
    assertEquals(listOf(3L, 7L, 9L), mixed.subscriptionIds.toList())

    // "yes" is not a success; a negative percent becomes 0.
    val refused = PurchaseParser.parseDiscount("""{"success":"yes","percentage":-5,"message":"bad"}""")
    // "yes" is not read as success, -5 is clamped to 0, and the message comes from "message".
    assertFalse(refused.success)
    assertEquals(0, refused.percentage)
    assertEquals("bad", refused.message)
  }
}

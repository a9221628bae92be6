/*
 * Feeds the account parser raw response bodies and checks what it accepts, how it reads each field
 * and how it rejects a body. Login yields a session and message pair, and the user panel yields
 * ok, data and message. The profile parser yields a profile or null, and mutations yield a success
 * flag and message. Panel pages yield a row list or null. Every parser is tried with several JSON
 * shapes, truthy spellings and blank, non-JSON or null input.
 */
package com.dalredor.account

import com.dalredor.nativescreen.account.AccountParser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** org.json comes from android-all, so these run under Robolectric too. */
@RunWith(RobolectricTestRunner::class)
class AccountParserTest {

  @Test
  fun logInNeedsAnAcceptedStatusAUserIdAndAToken() {
    // A session needs an accepted or absent status, a user id above zero and a non-blank token;
    // the expiry is passed through as text.
    val (session, _) = AccountParser.parseLogin("""{"status":true,"user_id":7,"session":"tok","expires":"2030-01-01"}""")
    assertEquals(7L, session?.userId)
    assertEquals("tok", session?.sessionToken)
    assertEquals("2030-01-01", session?.expires)
    // Also reads the nested data shape, with userID as a string and token under "token"; no status
    // counts as accepted.
    assertEquals(9L, AccountParser.parseLogin("""{"data":{"userID":"9","token":"t"}}""").first?.userId)
    // A refused login gives no session but keeps the server's message as the second value.
    val refused = AccountParser.parseLogin("""{"status":false,"user_id":7,"session":"tok","message":"رمز اشتباه است"}""")
    assertNull(refused.first)
    assertEquals("رمز اشتباه است", refused.second)
    // A whitespace-only token is rejected, as is a zero user id on the next line.
    assertNull(AccountParser.parseLogin("""{"status":true,"user_id":7,"session":"  "}""").first)
    assertNull(AccountParser.parseLogin("""{"status":true,"user_id":0,"session":"tok"}""").first)
    // Non-JSON and null input both give a null session and a null message.
    assertEquals(null to null, AccountParser.parseLogin("<html>"))
    assertEquals(null to null, AccountParser.parseLogin(null))
  }

  @Test
  fun userPanelReadsBothShapesAndTheSubscriberStatusValues() {
    // Nested shape: user details under data.user and the subscriber flag beside them.
    val panel = AccountParser.parseUserPanel("""{"status":true,"data":{"user":{"user_id":1,"username":"demo","display_name":"Demo","email":"d@x.io"},"subscriberStatus":true}}""")
    assertTrue(panel.ok)
    assertTrue(panel.data!!.subscriberStatus)
    assertEquals("Demo", panel.data!!.user?.displayName)
    // /userData's flat shape; a blank display name falls back to the user name.
    val flat = AccountParser.parseUserPanel("""{"data":{"ID":2,"user_login":"sara","display_name":"","subscriber_status":"0"}}""")
    assertTrue(flat.ok)
    assertFalse(flat.data!!.subscriberStatus)
    assertEquals("sara", flat.data!!.user?.displayName)
    // Truthy values are 1, "1" and "true"; 0, "yes" and null are false. The value is also the
    // assertion message. The fields may sit at the root with no data wrapper.
    for ((value, expected) in listOf("1" to true, "\"1\"" to true, "\"true\"" to true, "0" to false, "\"yes\"" to false, "null" to false)) {
      assertEquals(value, expected, AccountParser.parseUserPanel("""{"subscriberStatus":$value,"user_id":3}""").data!!.subscriberStatus)
    }
    // The subscriber flag is also read from inside the user object.
    assertEquals(true, AccountParser.parseUserPanel("""{"user":{"user_id":3,"subscriberStatus":1}}""").data?.subscriberStatus)
    // A false status drops the data even when it is present, but keeps the message.
    val refused = AccountParser.parseUserPanel("""{"status":false,"message":"نشست نامعتبر است","data":{"subscriberStatus":true}}""")
    assertFalse(refused.ok)
    assertNull(refused.data)
    assertEquals("نشست نامعتبر است", refused.message)
    // An accepted status with no user fields yields no data.
    assertNull(AccountParser.parseUserPanel("""{"status":true}""").data)
    // A JSON array root is not accepted as a panel.
    assertFalse(AccountParser.parseUserPanel("[]").ok)
  }

  @Test
  fun userNeedsAnIdOrAName() {
    assertEquals("demo", AccountParser.parseUser("""{"data":{"user_id":1,"username":"demo"}}""").data?.username)
    // An email alone is not enough; without an id or a name the user is refused even though status
    // is true.
    val none = AccountParser.parseUser("""{"status":true,"data":{"email":"a@b.c"}}""")
    assertFalse(none.ok)
    assertNull(none.data)
  }

  @Test
  fun profileAndMutationResults() {
    val profile = AccountParser.parseProfile("""{"status":true,"data":{"name":"Demo","email":"d@x.io","mobile":9120000001}}""")
    assertEquals("Demo", profile?.name)
    // A numeric mobile is read back as its digit string.
    assertEquals("9120000001", profile?.mobile)
    // A missing name becomes an empty string, but an empty data object or a false status gives no
    // profile.
    assertEquals("", AccountParser.parseProfile("""{"email":"d@x.io"}""")?.name)
    assertNull(AccountParser.parseProfile("""{"status":true,"data":{}}"""))
    assertNull(AccountParser.parseProfile("""{"status":false,"data":{"name":"Demo"}}"""))

    assertEquals(true to "ok", AccountParser.parseMutation("""{"status":true,"message":"ok"}"""))
    // A string "0" status is false, and "msg" is read when "message" is absent.
    assertEquals(false to "بد", AccountParser.parseMutation("""{"status":"0","msg":"بد"}"""))
    // An empty message comes back as null.
    assertEquals(false to null, AccountParser.parseMutation("""{"success":0,"message":""}"""))
    // status decides before success; a body with neither is accepted.
    assertEquals(true to null, AccountParser.parseMutation("""{"status":1,"success":false}"""))
    assertEquals(true to null, AccountParser.parseMutation("{}"))
    // An empty body is a failure, unlike an empty object.
    assertEquals(false to null, AccountParser.parseMutation(""))
  }

  @Test
  fun panelPageRows() {
    // The item with an empty title is dropped. A missing type becomes "title" and types are
    // lower-cased. For the actor row, title_fa wins over name.
    val rows = AccountParser.parsePanelPage("""{"status":true,"items":[{"id":"101","title":"A"},{"type":"FAQ","title":"Q","text":"A"},{"title":""},{"type":"actor","name":"X","title_fa":"ایکس"}]}""")!!
    assertEquals(listOf("title", "faq", "actor"), rows.map { it.type })
    // The string id "101" is read as a long.
    assertEquals(101L, rows[0].id)
    assertEquals("ایکس", rows[2].title)
    // Rows are found under a root array, under items, or under data.items. An empty data array
    // gives an empty list, not null.
    assertEquals(1, AccountParser.parsePanelPage("""[{"title":"A"}]""")?.size)
    assertEquals(1, AccountParser.parsePanelPage("""{"data":{"items":[{"title":"A"}]}}""")?.size)
    assertEquals(0, AccountParser.parsePanelPage("""{"data":[]}""")?.size)
    // A false status, a non-array items value or non-JSON all give null.
    assertNull(AccountParser.parsePanelPage("""{"status":false,"items":[{"title":"A"}]}"""))
    assertNull(AccountParser.parsePanelPage("""{"items":{}}"""))
    assertNull(AccountParser.parsePanelPage("oops"))
  }
}

/*
 * Checks the actor detail screen inside a bare host activity. It confirms the screen lists the
 * actor's works in order and reports a clicked work through the host's callback. It also checks
 * that an unknown actor gets a retry message.
 */
package com.dalredor.browse

import android.view.View
import com.dalredor.nativescreen.actor.ActorDetailFragment
import com.dalredor.testing.StubTest
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ActorTest : StubTest() {

    /**
     * commitNow attaches the fragment synchronously, so its view exists as soon as this returns.
     */
    private fun openActor(name: String): Pair<BrowseHostActivity, View> {
        val activity = Robolectric.buildActivity(BrowseHostActivity::class.java).setup().get()
        activity.supportFragmentManager.beginTransaction()
            .add(android.R.id.content, ActorDetailFragment.newInstance(name)).commitNow()
        return activity to activity.findViewById(android.R.id.content)
    }

    @Test
    fun actorPageListsTheActorsWorksAndOpensOne() {
        val (activity, root) = openActor("Lena Hart")
        val works = listOf("Laugh Track 2024", "Blue Orbit 2023", "Iron Meadow 2021", "Clockwork Fox 2020")
        // Works load asynchronously; all four must be shown before the header details are checked.
        waitUntil(what = "works") { works.all { root.hasText(it) } }
        assert(root.hasText("لنا هارت") && root.hasText("تاریخ تولد: 1988") && root.hasText("Comedy and drama roles."))
        // Requires the works to appear in tree order newest first, as listed, with nothing else in
        // between being counted.
        assertEquals(works, root.all().filterIsInstance<android.widget.TextView>().map { it.text.toString() }.filter { it in works })

        (root.textView("Blue Orbit 2023").parent as View).performClick()
        // Clicking the card that holds the work's text reports id 202 through the host's
        // openSingle callback.
        assertEquals(listOf(202L), activity.opened)
    }

    @Test
    fun unknownActorShowsARetryableError() {
        val (_, root) = openActor("Nobody Known")
        // The error and the retry hint are one text joined by a newline.
        waitUntil(what = "error") { root.hasText("بازیگر پیدا نشد\nبرای تلاش دوباره لمس کنید.") }
    }
}

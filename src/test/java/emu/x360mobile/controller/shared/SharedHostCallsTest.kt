/*
 * Exercises the shared layout and protocol calls as the host program makes them: native JSON and
 * tab-separated summaries into layouts, hit testing and clamped edits, the undoable edit session,
 * overlay and display geometry, and byte-limited text payloads. Each test builds its input inline
 * and checks derived numbers directly.
 */
package emu.x360mobile.controller.shared

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

/** The shared part's calls as the host program makes them. */
class SharedHostCallsTest {
    @Test
    fun nativeJsonBecomesALayout() {
        // Frames give top-left corner and size: a centres at 0.8 + 0.05 = 0.85 and 0.6 + 0.05 =
        // 0.65, its portrait frame at 0.6 and 0.8; the entries without an id or a frame are
        // dropped.
        val json = """
            {"schemaVersion": 1, "layoutId": "pad", "displayName": "Pad", "controls": [
              {"id": "a", "type": "action_button", "action": "a", "frame": {"x": 0.8, "y": 0.6, "width": 0.1, "height": 0.1},
               "hasPortraitFrame": true, "portraitFrame": {"x": 0.5, "y": 0.7, "width": 0.2, "height": 0.2},
               "analogTuning": {"deadzone": 0.2}, "secondaryBehavior": {"trigger": "hold"}},
              {"id": "ls", "type": "move_stick", "frame": {"x": 0.1, "y": 0.5, "width": 0.2, "height": 0.2},
               "hasPortraitFrame": false, "portraitFrame": {"x": 0, "y": 0, "width": 0.1, "height": 0.1}},
              {"type": "action_button", "frame": {"x": 0, "y": 0, "width": 0.1, "height": 0.1}},
              {"id": "noframe"}
            ]}
        """
        val layout = TouchLayout.fromNativeJson(json)!!
        assertEquals(listOf("a", "ls"), layout.controls.map { it.id })
        val a = layout.controls[0]
        assertEquals(0.85f, a.centerX, 1e-6f)
        assertEquals(0.65f, a.centerY, 1e-6f)
        assertEquals(XInputButtons.A, a.buttonMask)
        assertEquals(listOf(0.6f, 0.8f, 0.2f), listOf(a.portraitCenterX, a.portraitCenterY, a.portraitWidth))
        // The JSON deadzone lands in analogTuning, leaving the control's own deadzone at 0.
        assertEquals(TouchAnalogTuning(deadzone = 0.2f), a.analogTuning)
        assertEquals(0f, a.deadzone)
        assertEquals("hold", a.secondaryBehavior.trigger)
        // move_stick maps to the left stick, and hasPortraitFrame false leaves the portrait centre
        // null despite the values given.
        assertEquals(TouchControlKind.LeftStick, layout.controls[1].kind)
        assertNull(layout.controls[1].portraitCenterX)
        assertNull(TouchLayout.fromNativeJson("""{"schemaVersion": 1, "controls": [{"id": "x"}]}"""))
        assertNull(TouchLayout.fromNativeJson("""{"schemaVersion": 0, "controls": []}"""))
    }

    @Test
    fun nativeSummaryKeepsGoodRecordsAndDropsBadLines() {
        // An ok header carries id, name and author; control lines carry id, label, kind, four
        // frame numbers and two integers, the last setting round. An unknown kind, a non-numeric
        // number and an unrecognised line are skipped.
        val summary = listOf(
            "ok\tpad\tPad\tMe",
            "control\ta\tA\tbutton\t0.8\t0.6\t0.1\t0.1\t4096\t1",
            "control\tlt\tLT\tleft_trigger\t0.2\t0.1\t0.2\t0.1\t0\t0",
            "control\tbad\tB\tnot_a_kind\t0.5\t0.5\t0.1\t0.1\t0\t1",
            "control\tnan\tN\tbutton\tx\t0.5\t0.1\t0.1\t0\t1",
            "note\tignored",
        ).joinToString("\n")
        val layout = TouchLayout.fromNativeSummary(summary)!!
        assertEquals(listOf("pad", "Pad", "Me"), listOf(layout.id, layout.displayName, layout.author))
        assertEquals(listOf("a", "lt"), layout.controls.map { it.id })
        assertFalse(layout.controls[1].round)
    }

    @Test
    fun controlAtAndEditsClamp() {
        val under = TouchControl("under", "U", TouchControlKind.Button, 0.5f, 0.5f, 0.2f, 0.2f)
        val over = under.copy(id = "over")
        val layout = TouchLayout("l", "L", listOf(under, over))
        // Where controls overlap the later one wins; (0.59, 0.59) lies 0.127 from the centre, past
        // the 0.1 radius of these round-by-default controls, so nothing is hit.
        assertEquals("over", layout.controlAt(0.55f, 0.5f)?.id)
        assertNull(layout.controlAt(0.59f, 0.59f))
        // Centre 0.5 + 0.8 stops at 1 and width 0.2 − 0.5 rises to the 0.03 minimum;
        // withControlFrame clamps x to 0 and width to 1.
        val adjusted = layout.withAdjustedControl("under", deltaCenterX = 0.8f, deltaWidth = -0.5f).controls[0]
        assertEquals(listOf(1f, 0.03f), listOf(adjusted.centerX, adjusted.width))
        val framed = layout.withControlFrame("over", -1f, 0.25f, 2f, 0.5f).controls[1]
        assertEquals(listOf(0f, 0.25f, 1f, 0.5f), listOf(framed.centerX, framed.centerY, framed.width, framed.height))
        assertEquals(layout, layout.withAdjustedControl("missing", 0.1f))
    }

    @Test
    fun editSessionSelectsGroupsAndUndoesWholeSteps() {
        val session = TouchLayoutEditSession(TouchLayouts.xbox360Standard(), "a")
        assertEquals(setOf("y", "b", "a", "x"), session.selectedControlIds)
        // Additive selection adds lb to the face group; picking a again removes the whole group.
        session.selectControl("lb", additive = true)
        assertEquals(5, session.selectedControlIds.size)
        session.selectControl("a", additive = true)
        assertEquals(setOf("lb"), session.selectedControlIds)
        assertTrue(session.selectAll())
        assertEquals(session.layout.controls.size, session.selectedControlIds.size)
        session.selectControl("start")
        assertTrue(session.selectRelative(1))
        assertEquals("l3", session.selectedControlId)

        val start = session.layout
        val ids = session.operationControlIds(TouchEditorScope.Selection)
        // Uncommitted moves are live previews that add no undo step until finishChange folds them
        // into one.
        assertTrue(session.moveSelectionTo(ids, centerX = 0.3f, commit = false))
        assertTrue(session.moveSelectionTo(ids, centerX = 0.35f, commit = false))
        assertFalse(session.canUndo)
        assertTrue(session.finishChange())
        assertEquals(0.35f, session.layout.controls.first { it.id == "l3" }.centerX, 1e-6f)
        assertTrue(session.scaleSelectionBy(ids, 2f))
        assertTrue(session.setSelectionOpacity(ids, 0f))
        assertEquals(0.05f, session.layout.controls.first { it.id == "l3" }.visualOpacity)
        // Three undos revert scale, opacity (raised from 0 to 0.05) and the move, reaching the
        // start with nothing unsaved; redo makes it unsaved again.
        assertTrue(session.undo() && session.undo() && session.undo())
        assertEquals(start, session.layout)
        assertFalse(session.hasUnsavedChanges)
        assertTrue(session.redo())
        assertTrue(session.hasUnsavedChanges)

        // An uncommitted scale can be cancelled, restoring the committed centre.
        assertTrue(session.scaleSelectionBy(ids, 3f, commit = false))
        assertTrue(session.cancelActiveChange())
        assertEquals(0.35f, session.layout.controls.first { it.id == "l3" }.centerX, 1e-6f)
        // Replacing the layout keeps the selected id and is itself undoable.
        assertTrue(session.replaceLayout(TouchLayouts.driving()))
        assertEquals("l3", session.selectedControlId)
        assertTrue(session.undo())
        assertTrue(session.canRedo)
    }

    @Test
    fun overlayGeometryHitsAndMapsPointersInShorterSideUnits() {
        val round = TouchControl("a", "A", TouchControlKind.Button, 0.5f, 0.5f, 0.2f, 0.1f)
        // On 1000 × 500 the round 0.2 × 0.1 control reaches 25 pixels vertically from y 250 (274
        // in, 276 out); as a square it reaches x 549; with the last argument 2 the reach lies
        // between 37 and 39 pixels.
        assertTrue(TouchOverlayGeometry.contains(round, 500f, 274f, 1000f, 500f, 1f))
        assertFalse(TouchOverlayGeometry.contains(round, 500f, 276f, 1000f, 500f, 1f))
        assertTrue(TouchOverlayGeometry.contains(round.copy(round = false), 549f, 274f, 1000f, 500f, 1f))
        assertTrue(TouchOverlayGeometry.contains(round, 500f, 287f, 1000f, 500f, 2f))
        assertFalse(TouchOverlayGeometry.contains(round, 500f, 289f, 1000f, 500f, 2f))
        // An offset of 100 pixels right of centre maps to 0.5 + 100 / 500 = 0.7.
        assertEquals(0.7f to 0.5f, TouchOverlayGeometry.pointerCoordinates(round, 600f, 250f, 1000f, 500f, 1f))

        val layout = TouchLayouts.xbox360Standard()
        val a = layout.controls.first { it.id == "a" }
        val faces = layout.controls.filter { it.id in setOf("a", "b", "x", "y") }
        val clusterX = faces.map { it.centerX }.average().toFloat()
        // The face cluster centre stays at the same fraction of the width, but offsets inside it
        // scale with height × 16 / 9, so the cluster keeps its shape on wide screens.
        val (x, _) = TouchLayoutDisplayGeometry.center(layout, a, 2400f, 1080f)
        assertEquals(clusterX * 2400f + (a.centerX - clusterX) * 16f / 9f * 1080f, x, 0.01f)
        // Size units are the short side, 1080, until the screen is narrower than 16:9; on 1000 ×
        // 1000 they fall to 1000 × 9 / 16 = 562.5.
        assertEquals(1080f, TouchLayoutDisplayGeometry.sizeUnits(layout, a, 2400f, 1080f))
        assertEquals(1000f * 9f / 16f, TouchLayoutDisplayGeometry.sizeUnits(layout, a, 1000f, 1000f))
        val lb = layout.controls.first { it.id == "lb" }
        assertEquals(lb.centerX * 2400f to lb.centerY * 1080f, TouchLayoutDisplayGeometry.center(layout, lb, 2400f, 1080f))
    }

    @Test
    fun textPayloadsAreLimitedInBytes() {
        val limit = RemoteControllerProtocol.MaximumControlPayload
        assertEquals("héllo", RemoteControlPayloads.decodeText(RemoteControlPayloads.encodeText("héllo")))
        // The limit counts bytes: limit ASCII characters fit exactly, but limit / 2 + 1 two-byte é
        // characters throw; an invalid byte decodes to the replacement character.
        assertEquals(limit, RemoteControlPayloads.encodeText("a".repeat(limit)).size)
        assertThrows(IllegalArgumentException::class.java) { RemoteControlPayloads.encodeText("é".repeat(limit / 2 + 1)) }
        assertEquals("\uFFFD", RemoteControlPayloads.decodeText(byteArrayOf(0xFF.toByte())))
    }
}

/*
 * Checks the touch-layout rules: TOML round trips and the global override hooks, editor clamping
 * and snapping, grouped selection of face buttons and d-pad, and the d-pad direction mask. Because
 * the hooks are global fields, each test clears them afterwards.
 */
package emu.x360mobile.controller.shared

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class LayoutRulesTest {
    @After
    fun clearHooks() {
        TouchLayoutCodecHooks.decodeToml = null
        TouchLayoutCodecHooks.mergeToml = null
    }

    @Test
    fun tomlWriteAndReadKeepTheWrittenFields() {
        val layout = TouchLayouts.xbox360Standard().let { standard ->
            standard.copy(
                displayName = "Pad #2",
                controls = standard.controls.map {
                    // Every control gets non-default values so the round trip shows each written
                    // field survives being read back.
                    it.copy(label = "${it.label} #1", visualOpacity = 0.4f, deadzone = 0.1f, labelHidden = true, tintStyle = "mono", capturePriority = 7, heldMoveScale = 2f)
                },
            )
        }
        val toml = layout.toToml()
        val read = TouchLayout.fromToml(toml)!!
        assertEquals(toml, read.toToml())
        assertEquals(0.4f, read.controls.first().visualOpacity)
        // x and y give the top-left corner: centre 0.4 + 0.2 / 2 = 0.5 and 0.1 + 0.2 / 2 = 0.2;
        // the trailing '# corner' is ignored and the second entry, with only a width, is dropped.
        val corner = "[[controls]]\nid = \"a\"\nx = 0.4 # corner\ny = 0.1\nwidth = 0.2\nheight = 0.2\naction = \"a\"\n[[controls]]\nwidth = 0.2"
        val fromCorner = TouchLayout.fromToml(corner)!!.controls.single()
        assertEquals(listOf(0.5f, 0.2f, XInputButtons.A), listOf(fromCorner.centerX, fromCorner.centerY, fromCorner.buttonMask))
        // A document with no controls reads as null.
        assertNull(TouchLayout.fromToml("layout_id = \"empty\""))
    }

    @Test
    fun decodeAndMergeHooksTakePrecedenceAndFallBack() {
        val toml = TouchLayouts.minimalStarter().toToml()
        TouchLayoutCodecHooks.decodeToml = { TouchLayouts.driving() }
        assertEquals("driving", decodeMobileTouchLayoutToml(toml)?.id)
        TouchLayoutCodecHooks.decodeToml = { null }
        assertEquals("minimal_starter", decodeMobileTouchLayoutToml(toml)?.id)
        assertNull(decodeMobileTouchLayoutToml("not a layout"))
        val read = TouchLayout.fromToml(toml)!!
        // A layout read from TOML passes through the merge hook, while one built in code keeps its
        // plain generated text.
        TouchLayoutCodecHooks.mergeToml = { source, generated -> "$source# merged ${generated.length}" }
        assertTrue(read.toToml().startsWith(toml))
        assertEquals(toml, TouchLayouts.minimalStarter().toToml())
        // A blank or throwing merge hook falls back to the generated text.
        TouchLayoutCodecHooks.mergeToml = { _, _ -> " " }
        assertEquals(toml, read.toToml())
        TouchLayoutCodecHooks.mergeToml = { _, _ -> error("broken hook") }
        assertEquals(toml, read.toToml())
    }

    @Test
    fun editorMathClampsSizesAndCentresAndSnapsWithinTheThreshold() {
        val round = TouchControl("a", "A", TouchControlKind.Button, 0.5f, 0.5f, 0.1f, 0.1f, XInputButtons.A)
        // Round controls get height equal to width, and x is clamped so the right edge stays on
        // the canvas: half the width is 0.3 × 900 / 2 = 135 pixels, 0.084375 of 1600, so centreX =
        // 0.915625.
        val grown = TouchLayoutEditorMath.clampControlForCanvas(round, 0.99f, 0.5f, 0.3f, 0.1f, 1600f, 900f, 1f)
        assertEquals(grown.width, grown.height)
        assertEquals(0.3f, grown.width)
        assertEquals(1f - 0.3f * 900f / 1600f / 2f, grown.centerX, 1e-6f)
        // Non-round: width 0.001 rises to the 0.03 minimum and height 2 falls to 1.
        val tiny = TouchLayoutEditorMath.clampControlForCanvas(round.copy(round = false), 0.5f, 0.5f, 0.001f, 2f, 1600f, 900f, 1f)
        assertEquals(listOf(0.03f, 1f), listOf(tiny.width, tiny.height))
        // 0.51 is 0.01 from 0.5, within 0.016, so it snaps; 0.53 is 0.03 away and stays.
        assertEquals(TouchLayoutSnapResult(0.5f, true), TouchLayoutEditorMath.snap(0.51f, listOf(0.25f, 0.5f), 0.016f))
        assertEquals(TouchLayoutSnapResult(0.53f, false), TouchLayoutEditorMath.snap(0.53f, listOf(0.25f, 0.5f), 0.016f))
        assertEquals(listOf(0f, 0.25f, 0.5f, 0.75f, 1f), TouchLayoutEditorMath.gridCandidates(0.25f))
        assertTrue(TouchLayoutEditorMath.gridCandidates(0f).isEmpty())
    }

    @Test
    fun abxyAndDpadAreSelectedAsOneGroup() {
        val layout = TouchLayouts.xbox360Standard()
        assertEquals(setOf("y", "b", "a", "x"), TouchEditorSelection.atomicGroup(layout, "a"))
        assertEquals(setOf("du", "dd", "dl", "dr"), TouchEditorSelection.atomicGroup(layout, "dl"))
        assertEquals(setOf("lb"), TouchEditorSelection.atomicGroup(layout, "lb"))
        assertTrue(TouchEditorSelection.atomicGroup(layout, "missing").isEmpty())
        // x expands to the whole face group, lb stays alone and the unknown id is dropped.
        assertEquals(setOf("lb", "y", "b", "a", "x"), TouchEditorSelection.expandAtomicGroups(layout, listOf("lb", "x", "missing")))
        assertTrue(TouchEditorSelection.isDpadSelection(layout, listOf("du", "dr")))
        assertFalse(TouchEditorSelection.isDpadSelection(layout, listOf("du", "a")))
        assertFalse(TouchEditorSelection.isDpadSelection(layout, listOf("du", "missing")))
    }

    @Test
    fun dpadMaskHasACentreDeadzoneAndDiagonals() {
        // Negative y is up: 1 up, 2 down, 4 left, 8 right; small offsets give 0 and a mostly
        // horizontal push at (1, 0.3) gives right only.
        assertEquals(0, TouchDpadMath.resolveMask(0.1f, -0.1f))
        assertEquals(1, TouchDpadMath.resolveMask(0f, -1f))
        assertEquals(8, TouchDpadMath.resolveMask(1f, 0.3f))
        assertEquals(1 or 4, TouchDpadMath.resolveMask(-0.7f, -0.7f))
        assertEquals(2 or 8, TouchDpadMath.resolveMask(0.6f, 0.5f))
    }
}

/*
 * Exercises the layout editor opened from the settings button: dragging a control in the Snap,
 * Scale and All controls modes, undo and redo, Save and Cancel, a preset, and TOML import. Every
 * check reads the saved preferences.layout, so only what Save or an import wrote is seen. The drag
 * helper maps a control's layout centre to window pixels, assuming the editor letterboxes the
 * layout into a centred 16:9 frame. It then injects a down, two moves and an up.
 */
package emu.x360mobile.controller

import android.view.MotionEvent
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import emu.x360mobile.controller.shared.TouchLayout
import emu.x360mobile.controller.shared.TouchLayoutDisplayGeometry
import emu.x360mobile.controller.shared.TouchLayoutEditorView
import emu.x360mobile.controller.shared.TouchLayouts
import emu.x360mobile.controller.stubs.answerDocumentPicker
import emu.x360mobile.controller.stubs.touch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.experimental.LazyApplication

@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w854dp-h480dp-land-mdpi")
class EditorTest {
    @get:Rule(order = 0) val app = AppRule()
    @get:Rule(order = 1) val compose = createEmptyComposeRule()
    @get:Rule val files = TemporaryFolder()

    /**
     * waitForIdle lets the editor view exist before drag looks it up with find.
     */
    private fun openEditor() {
        compose.onNodeWithContentDescription("Player slot and settings").performClick()
        compose.onNodeWithText("Edit layout").performClick()
        compose.waitForIdle()
    }

    /** Drags the control from its centre in the editor by dx pixels to the right and dy down. */
    private fun MainActivity.drag(layout: TouchLayout, id: String, dx: Float, dy: Float = 0f) {
        val editor = window.decorView.find<TouchLayoutEditorView>()
        val origin = IntArray(2).also(editor::getLocationInWindow)
        // Fits a 16:9 frame inside the editor: for an editor 854 by 480 pixels, frameWidth is
        // min(854, 853.33) = 853.33 and frameHeight is 480, so left is origin plus 0.33 and top is
        // the origin itself.
        val frameWidth = minOf(editor.width.toFloat(), editor.height * 16f / 9f)
        val frameHeight = frameWidth * 9f / 16f
        val left = origin[0] + (editor.width - frameWidth) / 2
        val top = origin[1] + (editor.height - frameHeight) / 2
        val (x, y) = TouchLayoutDisplayGeometry.center(layout, layout.controls.first { it.id == id }, frameWidth, frameHeight)
        touch(this, MotionEvent.ACTION_DOWN, left + x, top + y)
        // The drag moves halfway first, so the editor sees a move event between the down and the
        // final position.
        touch(this, MotionEvent.ACTION_MOVE, left + x + dx / 2, top + y + dy / 2)
        touch(this, MotionEvent.ACTION_MOVE, left + x + dx, top + y + dy)
        touch(this, MotionEvent.ACTION_UP, left + x + dx, top + y + dy)
        compose.waitForIdle()
    }

    /**
     * Reads the saved layout rather than the editor's copy, so unsaved edits are invisible to it.
     */
    private fun control(id: String) = app().preferences.layout.controls.first { it.id == id }

    @Test
    fun dragUndoRedoSaveAndScaleCancel() {
        launchApp().use { scenario ->
            val original = app().preferences.layout
            openEditor()
            compose.onNodeWithText("Snap").performClick()
            scenario.activity().drag(original, "start", 60f)
            // A single Undo disables Undo, showing the drag was one change; Redo brings it back
            // before Save stores it.
            compose.onNodeWithText("Undo").performClick()
            compose.onNodeWithText("Undo").assertIsNotEnabled()
            compose.onNodeWithText("Redo").performClick()
            compose.onNodeWithText("Save").performClick()
            assertTrue(control("start").centerX > original.controls.first { it.id == "start" }.centerX)
            // Saving returns to the controller screen, where the settings button is shown again.
            compose.onNodeWithContentDescription("Player slot and settings").assertExists()
            openEditor()
            compose.onNodeWithText("Scale").performClick()
            // The Scale drag starts from the layout just saved, since the start control has
            // already moved.
            scenario.activity().drag(app().preferences.layout, "start", 60f)
            compose.onNodeWithText("Undo").assertIsEnabled()
            val width = control("start").width
            // width holds the saved value from before the Scale drag; after Cancel it must still
            // match.
            compose.onNodeWithText("Cancel").performClick()
            assertEquals(width, control("start").width)
        }
    }

    @Test
    fun allControlsMoveTogetherAndStayPutOnAnAxisWhereTheyStickOutOnBothSides() {
        launchApp().use { scenario ->
            val original = app().preferences.layout
            openEditor()
            compose.onNodeWithText("All controls").performClick()
            compose.onNodeWithText("Snap").performClick()
            // Drags 60 pixels right and 20 up with every control selected.
            scenario.activity().drag(original, "start", 60f, -20f)
            compose.onNodeWithText("Save").performClick()
            // Controls are paired by list position. Each keeps its horizontal centre, the axis
            // where the group sticks out on both sides, while every one moves up.
            app().preferences.layout.controls.zip(original.controls).forEach { (moved, was) ->
                assertEquals(was.centerX, moved.centerX)
                assertTrue(moved.centerY < was.centerY)
            }
        }
    }

    @Test
    fun presetIsAnUndoableChangeThatSaves() {
        launchApp().use {
            openEditor()
            // Choosing a preset enables Undo like any edit; only geometry() is compared after
            // saving.
            compose.onNodeWithText("Driving").performScrollTo().performClick()
            compose.onNodeWithText("Undo").assertIsEnabled()
            compose.onNodeWithText("Save").performClick()
            assertEquals(TouchLayouts.driving().geometry(), app().preferences.layout.geometry())
        }
    }

    @Test
    fun importedTomlIsSavedAndABadFileLeavesTheLayout() {
        launchApp().use { scenario ->
            val activity = scenario.activity()
            openEditor()
            // Opens Import and answers the document picker with a new temporary file holding text.
            fun import(text: String) {
                compose.onNodeWithText("Import").performClick()
                answerDocumentPicker(activity, files.newFile().apply { writeText(text) })
                compose.waitForIdle()
            }
            import(TouchLayouts.arcadeDpad().toToml())
            compose.onNodeWithText("Layout imported and saved.").assertExists()
            assertEquals(TouchLayouts.arcadeDpad().geometry(), app().preferences.layout.geometry())
            import("this is not a layout")
            compose.onNodeWithText("That file is not a touch layout; the layout is unchanged.").assertExists()
            assertEquals(TouchLayouts.arcadeDpad().geometry(), app().preferences.layout.geometry())
        }
    }
}

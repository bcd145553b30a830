/*
 * TouchLayout holds an ordered list of touch controls whose centers and sizes are fractions of the
 * screen. It converts that list to and from several text forms: TOML written by toToml and read
 * back by fromToml, a JSON object read by fromNativeJson, and a tab-separated summary read by
 * fromNativeSummary. Edit methods return modified copies, and both editors and parsers clamp
 * centers into 0..1 and sizes into 0.03..1. When the layout keeps the TOML it was parsed from,
 * toToml passes that text and the newly generated text to TouchLayoutCodecHooks.mergeToml if the
 * hook is set. Each parser returns null instead of a layout with no controls.
 */
package emu.x360mobile.controller.shared

import org.json.JSONException
import org.json.JSONObject

/**
 * The list order of controls matters: controlAt prefers later entries, and toToml writes the
 * tables in list order. sourceToml holds the text the layout was read from, if any, and toToml
 * uses it only for the optional merge step.
 */
data class TouchLayout(
    val id: String,
    val displayName: String,
    val controls: List<TouchControl>,
    val author: String = "X360 Mobile",
    val baseTemplate: String = "",
    val sourceToml: String? = null
) {
    /**
     * The search runs over a reversed view, so when frames overlap, the control nearer the end of
     * the list wins. The result is null when no control contains the point.
     */
    fun controlAt(x: Float, y: Float): TouchControl? {
        return controls.asReversed().firstOrNull { it.contains(x, y) }
    }

    /**
     * Each delta is added to the current value before clamping. For example, centerX 0.95 with
     * delta 0.1 gives 1.05, which clamps to 1.0, and width 0.05 with delta -0.04 gives 0.01, which
     * clamps to 0.03. Every control with a matching id changes, so duplicate ids all move
     * together. An unknown id returns an unchanged copy. Clamping only the center can still leave
     * half of a frame off screen.
     */
    fun withAdjustedControl(
        controlId: String,
        deltaCenterX: Float = 0f,
        deltaCenterY: Float = 0f,
        deltaWidth: Float = 0f,
        deltaHeight: Float = 0f
    ): TouchLayout {
        return copy(
            controls = controls.map { control ->
                if (control.id != controlId) {
                    control
                } else {
                    control.copy(
                        centerX = (control.centerX + deltaCenterX).coerceIn(0f, 1f),
                        centerY = (control.centerY + deltaCenterY).coerceIn(0f, 1f),
                        width = (control.width + deltaWidth).coerceIn(0.03f, 1f),
                        height = (control.height + deltaHeight).coerceIn(0.03f, 1f)
                    )
                }
            }
        )
    }

    /**
     * This sets absolute values instead of deltas, using the same clamps as withAdjustedControl,
     * so an edit through either method keeps the same ranges.
     */
    fun withControlFrame(
        controlId: String,
        centerX: Float,
        centerY: Float,
        width: Float,
        height: Float
    ): TouchLayout {
        return copy(
            controls = controls.map { control ->
                if (control.id != controlId) control
                else control.copy(
                    centerX = centerX.coerceIn(0f, 1f),
                    centerY = centerY.coerceIn(0f, 1f),
                    width = width.coerceIn(0.03f, 1f),
                    height = height.coerceIn(0.03f, 1f)
                )
            }
        )
    }

    /**
     * The output has a header block with schema_version 5, followed by one [[controls]] table per
     * control. Each value stays on a single line because fromToml reads the text line by line.
     */
    fun toToml(): String {
        val builder = StringBuilder()
        builder.appendLine("schema_version = 5")
        builder.appendLine("layout_id = ${quote(id)}")
        builder.appendLine("display_name = ${quote(displayName)}")
        builder.appendLine("author = ${quote(author)}")
        builder.appendLine("base_template = ${quote(baseTemplate)}")
        controls.forEach { control ->
            builder.appendLine()
            builder.appendLine("[[controls]]")
            builder.appendLine("id = ${quote(control.id)}")
            builder.appendLine("label = ${quote(control.label)}")
            builder.appendLine("label_uses_default = ${control.labelUsesDefault}")
            builder.appendLine("label_hidden = ${control.labelHidden}")
            builder.appendLine("kind = ${quote(control.kind.storageName())}")
            // A blank controlType falls back to a name derived from the kind, so the type key is
            // always written with a value.
            builder.appendLine("type = ${quote(control.controlType.ifBlank { controlTypeName(control.kind) })}")
            builder.appendLine("action = ${quote(actionName(control))}")
            builder.appendLine("shape = ${quote(if (control.round) "circle" else "rounded_rect")}")
            // Both the top-left corner and the center are written, and fromToml prefers the
            // center. For example, centerX 0.5 with width 0.2 gives x = 0.4.
            builder.appendLine("x = ${control.centerX - control.width * 0.5f}")
            builder.appendLine("y = ${control.centerY - control.height * 0.5f}")
            builder.appendLine("center_x = ${control.centerX}")
            builder.appendLine("center_y = ${control.centerY}")
            builder.appendLine("width = ${control.width}")
            builder.appendLine("height = ${control.height}")
            builder.appendLine("button_mask = ${control.buttonMask}")
            builder.appendLine("round = ${control.round}")
            // The portrait frame counts as present only when all four portrait values are
            // non-null. A partial set writes has_portrait_frame = false and no portrait_frame
            // line.
            val hasPortrait = control.portraitCenterX != null &&
                control.portraitCenterY != null &&
                control.portraitWidth != null &&
                control.portraitHeight != null
            builder.appendLine("has_portrait_frame = $hasPortrait")
            if (hasPortrait) {
                // The inline table stores the portrait corner, derived from center and size the
                // same way as x and y above. The !! operators rely on the hasPortrait check.
                builder.appendLine(
                    "portrait_frame = { x = ${control.portraitCenterX!! - control.portraitWidth!! * 0.5f}, " +
                        "y = ${control.portraitCenterY!! - control.portraitHeight!! * 0.5f}, " +
                        "width = ${control.portraitWidth}, height = ${control.portraitHeight} }"
                )
            }
            builder.appendLine("deadzone = ${control.deadzone}")
            builder.appendLine("activation_radius = ${control.activationRadius}")
            builder.appendLine("visual_opacity = ${control.visualOpacity}")
            builder.appendLine("tint_style = ${quote(control.tintStyle)}")
            builder.appendLine("hold_while_captured = ${control.holdWhileCaptured}")
            builder.appendLine("enables_relative_look = ${control.enablesRelativeLook}")
            builder.appendLine("drag_output = ${quote(control.dragOutput)}")
            // The tuning is written as an inline table on one line. fromToml keeps it as raw text
            // and does not read it.
            builder.appendLine("analog_tuning = ${tuningToml(control.analogTuning)}")
            builder.appendLine("relative_look_scale = ${control.relativeLookScale}")
            builder.appendLine("held_look_scale = ${control.heldLookScale}")
            builder.appendLine("held_move_scale = ${control.heldMoveScale}")
            builder.appendLine("move_with_dpad_ring = ${control.moveWithDpadRing}")
            builder.appendLine("secondary_behavior = ${secondaryBehaviorToml(control.secondaryBehavior)}")
            // This is clamped to 0..255 on write, matching the clamp both parsers apply on read.
            builder.appendLine("capture_priority = ${control.capturePriority.coerceIn(0, 255)}")
        }
        val generated = builder.toString()
        // Copying the property into a local lets the null check below smart-cast it.
        val source = sourceToml
        if (!source.isNullOrBlank()) {
            // An unset hook, an exception thrown by the hook, or a null result all fall through to
            // the generated text. A blank merged result also falls back to the generated text.
            val merged = runCatching {
                TouchLayoutCodecHooks.mergeToml?.invoke(source, generated)
            }.getOrNull()
            if (merged != null) {
                return merged.ifBlank { generated }
            }
        }
        return generated
    }

    companion object {
        /**
         * Only the stick and pause kinds get their own type names, and every other kind is written
         * as an action button.
         */
        private fun controlTypeName(kind: TouchControlKind): String = when (kind) {
            TouchControlKind.LeftStick,
            TouchControlKind.RightStick -> "move_stick"
            TouchControlKind.Pause -> "pause_button"
            else -> "action_button"
        }

        /**
         * An explicit action other than "none" always wins. After that, the kind decides for
         * sticks, pause and triggers, and only then is the button mask compared for exact
         * equality. A mask that combines two buttons equals no single constant, so it gives
         * "none".
         */
        private fun actionName(control: TouchControl): String = when {
            control.action != "none" -> control.action
            control.kind == TouchControlKind.LeftStick -> "move"
            control.kind == TouchControlKind.RightStick -> "look"
            control.kind == TouchControlKind.Pause -> "pause"
            control.kind == TouchControlKind.LeftTrigger -> "lt"
            control.kind == TouchControlKind.RightTrigger -> "rt"
            control.buttonMask == XInputButtons.DpadUp -> "dpad_up"
            control.buttonMask == XInputButtons.DpadDown -> "dpad_down"
            control.buttonMask == XInputButtons.DpadLeft -> "dpad_left"
            control.buttonMask == XInputButtons.DpadRight -> "dpad_right"
            control.buttonMask == XInputButtons.Start -> "start"
            control.buttonMask == XInputButtons.Back -> "back"
            control.buttonMask == XInputButtons.LeftThumb -> "ls"
            control.buttonMask == XInputButtons.RightThumb -> "rs"
            control.buttonMask == XInputButtons.LeftShoulder -> "lb"
            control.buttonMask == XInputButtons.RightShoulder -> "rb"
            control.buttonMask == XInputButtons.A -> "a"
            control.buttonMask == XInputButtons.B -> "b"
            control.buttonMask == XInputButtons.X -> "x"
            control.buttonMask == XInputButtons.Y -> "y"
            else -> "none"
        }

        /**
         * Numbers and booleans are written unquoted, and fromToml does not parse this table back.
         */
        private fun tuningToml(tuning: TouchAnalogTuning): String {
            return "{ deadzone = ${tuning.deadzone}, activation_radius = ${tuning.activationRadius}, " +
                "horizontal_scale = ${tuning.horizontalScale}, vertical_scale = ${tuning.verticalScale}, " +
                "diagonal_scale = ${tuning.diagonalScale}, response_curve = ${tuning.responseCurve}, " +
                "acceleration_scale = ${tuning.accelerationScale}, smoothing = ${tuning.smoothing}, " +
                "max_output = ${tuning.maxOutput}, invert_x = ${tuning.invertX}, invert_y = ${tuning.invertY} }"
        }

        /**
         * The nested tuning reuses tuningToml, so the secondary behavior contains a table inside a
         * table on one line.
         */
        private fun secondaryBehaviorToml(behavior: TouchSecondaryBehavior): String {
            return "{ trigger = ${quote(behavior.trigger)}, action = ${quote(behavior.action)}, " +
                "analog_output = ${quote(behavior.analogOutput)}, analog_tuning = ${tuningToml(behavior.analogTuning)}, " +
                "enables_relative_look = ${behavior.enablesRelativeLook}, relative_look_scale = ${behavior.relativeLookScale}, " +
                "hold_seconds = ${behavior.holdSeconds}, drag_threshold_points = ${behavior.dragThresholdPoints} }"
        }

        /**
         * This is a line-based reader for the subset of TOML that toToml writes, not a general
         * TOML parser. Keys read before the first [[controls]] line go into the layout map. Each
         * [[controls]] header starts a new map, and all later keys go to the newest one. When a
         * key repeats, the last value wins. Values that span several lines are not supported.
         */
        fun fromToml(source: String): TouchLayout? {
            val entries = mutableMapOf<String, String>()
            var controlEntries: MutableMap<String, String>? = null
            val controls = mutableListOf<MutableMap<String, String>>()

            source.lines().forEach { rawLine ->
                val line = stripComment(rawLine).trim()
                if (line.isBlank()) return@forEach
                // The header must match exactly after comment stripping and trimming. Any other
                // table header has no '=' in it and is skipped by the check below, so its keys
                // fall into the current map.
                if (line == "[[controls]]") {
                    controlEntries = mutableMapOf<String, String>().also(controls::add)
                    return@forEach
                }
                val sep = line.indexOf('=')
                // This skips lines with no '=' and lines whose key would be empty.
                if (sep <= 0) return@forEach
                // The split happens at the first '=', so a value that contains '=' keeps it.
                // Quoted keys keep their quotes and will not match the names looked up below.
                val key = line.substring(0, sep).trim()
                // Inline tables such as portrait_frame stay as raw text here and are not read, so
                // those fields take TouchControl defaults.
                val value = unquote(line.substring(sep + 1).trim())
                (controlEntries ?: entries)[key] = value
            }

            val id = entries["layout_id"].orEmpty()
            val displayName = entries["display_name"].orEmpty()
            val author = entries["author"].orEmpty()
            val baseTemplate = entries["base_template"].orEmpty()

            // The kind key is tried first. An unknown or missing kind falls back to inferring it
            // from the type and action strings.
            val parsedControls = controls.mapNotNull { values ->
                val kind = TouchControlKind.fromStorageName(values["kind"].orEmpty())
                    ?: kindFromNative(values["type"].orEmpty(), values["action"].orEmpty())
                val controlId = values["id"].orEmpty()
                // A control is dropped when it has a blank id or a missing or non-numeric width or
                // height.
                if (controlId.isBlank()) return@mapNotNull null
                val width = values["width"]?.toFloatOrNull()?.coerceIn(0.03f, 1f) ?: return@mapNotNull null
                val height = values["height"]?.toFloatOrNull()?.coerceIn(0.03f, 1f) ?: return@mapNotNull null
                // center_x is preferred. Otherwise the center is x plus half of the width, which
                // is already clamped. For example, x = 0.1 and width = 0.2 give a center of 0.2. A
                // control with neither key is dropped.
                val centerX = values["center_x"]?.toFloatOrNull()?.coerceIn(0f, 1f)
                    ?: ((values["x"]?.toFloatOrNull() ?: return@mapNotNull null) + width * 0.5f).coerceIn(0f, 1f)
                val centerY = values["center_y"]?.toFloatOrNull()?.coerceIn(0f, 1f)
                    ?: ((values["y"]?.toFloatOrNull() ?: return@mapNotNull null) + height * 0.5f).coerceIn(0f, 1f)
                // The portrait frame, analog tuning, secondary behavior and mapped triggers are
                // not passed here, so the parsed control gets TouchControl's defaults for them.
                // For round, a shape key decides first, and any shape other than "rounded_rect"
                // counts as round. Without a shape, the strict boolean in round decides, which
                // accepts only "true" or "false". Without either, the control is round. The button
                // mask falls back to the value derived from the action.
                TouchControl(
                    id = controlId,
                    label = values["label"].orEmpty().ifBlank { controlId },
                    kind = kind,
                    centerX = centerX,
                    centerY = centerY,
                    width = width,
                    height = height,
                    buttonMask = values["button_mask"]?.toIntOrNull() ?: buttonMaskFromAction(values["action"].orEmpty()),
                    round = values["shape"]?.let { it != "rounded_rect" } ?: values["round"]?.toBooleanStrictOrNull() ?: true,
                    controlType = values["type"].orEmpty(),
                    action = values["action"].orEmpty().ifBlank { "none" },
                    labelUsesDefault = values["label_uses_default"]?.toBooleanStrictOrNull() ?: true,
                    labelHidden = values["label_hidden"]?.toBooleanStrictOrNull() ?: false,
                    deadzone = values["deadzone"]?.toFloatOrNull() ?: 0f,
                    activationRadius = values["activation_radius"]?.toFloatOrNull() ?: 0f,
                    visualOpacity = values["visual_opacity"]?.toFloatOrNull() ?: 1f,
                    tintStyle = values["tint_style"] ?: "auto",
                    holdWhileCaptured = values["hold_while_captured"]?.toBooleanStrictOrNull() ?: false,
                    enablesRelativeLook = values["enables_relative_look"]?.toBooleanStrictOrNull() ?: false,
                    dragOutput = values["drag_output"] ?: "none",
                    relativeLookScale = values["relative_look_scale"]?.toFloatOrNull() ?: 1f,
                    heldLookScale = values["held_look_scale"]?.toFloatOrNull() ?: 1f,
                    heldMoveScale = values["held_move_scale"]?.toFloatOrNull() ?: 1f,
                    moveWithDpadRing = values["move_with_dpad_ring"]?.toBooleanStrictOrNull() ?: false,
                    capturePriority = values["capture_priority"]?.toIntOrNull()?.coerceIn(0, 255) ?: 0
                )
            }

            // Keeping the full source text lets a later toToml offer it to the merge hook together
            // with the regenerated text.
            return if (parsedControls.isEmpty()) null else TouchLayout(
                id = id.ifBlank { "custom_touch_layout" },
                displayName = displayName.ifBlank { id.ifBlank { "custom_touch_layout" } },
                controls = parsedControls,
                author = author.ifBlank { "Imported" },
                baseTemplate = baseTemplate,
                sourceToml = source
            )
        }

        /**
         * The JSONObject constructor throws JSONException when the text is not a JSON object. The
         * result is null when schemaVersion is missing or below 1, when there is no controls
         * array, or when no usable control remains. Entries that are not objects, that lack a
         * frame, that have a non-finite width or height, or that have a blank id are skipped.
         */
        @Throws(JSONException::class)
        fun fromNativeJson(source: String, originalToml: String? = null): TouchLayout? {
            val root = JSONObject(source)
            if (root.optInt("schemaVersion") < 1) return null
            val array = root.optJSONArray("controls") ?: return null
            val controls = mutableListOf<TouchControl>()
            for (index in 0 until array.length()) {
                val item = array.optJSONObject(index) ?: continue
                val frame = item.optJSONObject("frame") ?: continue
                // optDouble gives NaN for missing keys, which is why the width and height are
                // checked with isFinite before use.
                val frameX = frame.optDouble("x").toFloat()
                val frameY = frame.optDouble("y").toFloat()
                val width = frame.optDouble("width").toFloat()
                val height = frame.optDouble("height").toFloat()
                if (!width.isFinite() || !height.isFinite()) continue
                val type = item.optString("type")
                // An absent action becomes "none", the same placeholder that fromToml and
                // actionName use.
                val action = item.optString("action", "none")
                val id = item.optString("id")
                if (id.isBlank()) continue
                val kind = TouchControlKind.fromStorageName(item.optString("kind"))
                    ?: kindFromNative(type, action)
                // The portrait frame is used only when hasPortraitFrame is true, which mirrors the
                // flag toToml writes. Its values are stored without the clamping applied to the
                // landscape frame.
                val portraitFrame = item.optJSONObject("portraitFrame")
                    ?.takeIf { item.optBoolean("hasPortraitFrame") }
                controls += TouchControl(
                    id = id,
                    label = item.optString("label").ifBlank { id },
                    kind = kind,
                    centerX = (frameX + width * 0.5f).coerceIn(0f, 1f),
                    centerY = (frameY + height * 0.5f).coerceIn(0f, 1f),
                    width = width.coerceIn(0.03f, 1f),
                    height = height.coerceIn(0.03f, 1f),
                    buttonMask = item.optInt("mappedButtons", buttonMaskFromAction(action)),
                    round = item.optString("shape") != "rounded_rect",
                    controlType = type,
                    action = action,
                    labelUsesDefault = item.optBoolean("labelUsesDefault", true),
                    labelHidden = item.optBoolean("labelHidden"),
                    portraitCenterX = portraitFrame?.let { it.optDouble("x").toFloat() + it.optDouble("width").toFloat() * 0.5f },
                    portraitCenterY = portraitFrame?.let { it.optDouble("y").toFloat() + it.optDouble("height").toFloat() * 0.5f },
                    portraitWidth = portraitFrame?.optDouble("width")?.toFloat(),
                    portraitHeight = portraitFrame?.optDouble("height")?.toFloat(),
                    deadzone = item.optDouble("deadzone", 0.0).toFloat(),
                    activationRadius = item.optDouble("activationRadius", 0.0).toFloat(),
                    visualOpacity = item.optDouble("visualOpacity", 1.0).toFloat(),
                    tintStyle = item.optString("tintStyle", "auto"),
                    holdWhileCaptured = item.optBoolean("holdWhileCaptured"),
                    enablesRelativeLook = item.optBoolean("enablesRelativeLook"),
                    dragOutput = item.optString("dragOutput", "none"),
                    analogTuning = item.optJSONObject("analogTuning").toAnalogTuning(),
                    relativeLookScale = item.optDouble("relativeLookScale", 1.0).toFloat(),
                    heldLookScale = item.optDouble("heldLookScale", 1.0).toFloat(),
                    heldMoveScale = item.optDouble("heldMoveScale", 1.0).toFloat(),
                    moveWithDpadRing = item.optBoolean("moveWithDpadRing"),
                    secondaryBehavior = item.optJSONObject("secondaryBehavior").toSecondaryBehavior(),
                    capturePriority = item.optInt("capturePriority").coerceIn(0, 255),
                    mappedLeftTrigger = item.optInt("mappedLeftTrigger").coerceIn(0, 255),
                    mappedRightTrigger = item.optInt("mappedRightTrigger").coerceIn(0, 255)
                )
            }
            // The layout id is used as the display name when displayName is blank. The original
            // TOML, if supplied, is kept for the merge step in toToml.
            if (controls.isEmpty()) return null
            return TouchLayout(
                id = root.optString("layoutId").ifBlank { "imported_touch_layout" },
                displayName = root.optString("displayName").ifBlank { root.optString("layoutId").ifBlank { "imported_touch_layout" } },
                controls = controls,
                author = root.optString("author").ifBlank { "Imported" },
                baseTemplate = root.optString("baseTemplate"),
                sourceToml = originalToml
            )
        }

        /**
         * A null object gives the default tuning. Present objects default the scale-like fields to
         * 1 and the others to 0.
         */
        private fun JSONObject?.toAnalogTuning(): TouchAnalogTuning {
            if (this == null) return TouchAnalogTuning()
            // Here activationRadius defaults to 1 inside a present tuning object, while the
            // control-level activationRadius above defaults to 0.
            return TouchAnalogTuning(
                deadzone = optDouble("deadzone", 0.0).toFloat(),
                activationRadius = optDouble("activationRadius", 1.0).toFloat(),
                horizontalScale = optDouble("horizontalScale", 1.0).toFloat(),
                verticalScale = optDouble("verticalScale", 1.0).toFloat(),
                diagonalScale = optDouble("diagonalScale", 1.0).toFloat(),
                responseCurve = optDouble("responseCurve", 1.0).toFloat(),
                accelerationScale = optDouble("accelerationScale", 0.0).toFloat(),
                smoothing = optDouble("smoothing", 0.0).toFloat(),
                maxOutput = optDouble("maxOutput", 1.0).toFloat(),
                invertX = optBoolean("invertX"),
                invertY = optBoolean("invertY")
            )
        }

        /**
         * A null object gives TouchSecondaryBehavior's defaults. A present object falls back per
         * field to 0.3 hold seconds and 14 drag-threshold points, and its nested tuning goes
         * through toAnalogTuning.
         */
        private fun JSONObject?.toSecondaryBehavior(): TouchSecondaryBehavior {
            if (this == null) return TouchSecondaryBehavior()
            return TouchSecondaryBehavior(
                trigger = optString("trigger", "none"),
                action = optString("action", "none"),
                analogOutput = optString("analogOutput", "none"),
                analogTuning = optJSONObject("analogTuning").toAnalogTuning(),
                enablesRelativeLook = optBoolean("enablesRelativeLook"),
                relativeLookScale = optDouble("relativeLookScale", 1.0).toFloat(),
                holdSeconds = optDouble("holdSeconds", 0.3).toFloat(),
                dragThresholdPoints = optDouble("dragThresholdPoints", 14.0).toFloat()
            )
        }

        /**
         * The order of the branches matters. Pause is checked first, and a move_stick with action
         * "look" is caught before the general move_stick branch. For example, move_stick with
         * "look" gives RightStick, while move_stick with "move" gives LeftStick.
         */
        private fun kindFromNative(type: String, action: String): TouchControlKind = when {
            type == "pause_button" || action == "pause" -> TouchControlKind.Pause
            type == "look_zone" || (type == "move_stick" && action == "look") ->
                TouchControlKind.RightStick
            type == "move_stick" -> TouchControlKind.LeftStick
            action == "lt" -> TouchControlKind.LeftTrigger
            action == "rt" -> TouchControlKind.RightTrigger
            else -> TouchControlKind.Button
        }

        /**
         * This maps the button action names used by actionName back to masks. Any other string,
         * including "none", "lt", "rt", "move" and "look", gives 0.
         */
        private fun buttonMaskFromAction(action: String): Int = when (action) {
            "dpad_up" -> XInputButtons.DpadUp
            "dpad_down" -> XInputButtons.DpadDown
            "dpad_left" -> XInputButtons.DpadLeft
            "dpad_right" -> XInputButtons.DpadRight
            "start" -> XInputButtons.Start
            "back" -> XInputButtons.Back
            "ls" -> XInputButtons.LeftThumb
            "rs" -> XInputButtons.RightThumb
            "lb" -> XInputButtons.LeftShoulder
            "rb" -> XInputButtons.RightShoulder
            "a" -> XInputButtons.A
            "b" -> XInputButtons.B
            "x" -> XInputButtons.X
            "y" -> XInputButtons.Y
            else -> 0
        }

        /**
         * Each line is split on tabs. An "ok" line sets the header fields, and if there are
         * several, the last one wins. A "control" line has these columns: 1 id, 2 label, 3 kind
         * storage name, 4 and 5 center, 6 and 7 size, 8 mask, 9 round flag. Lines with any other
         * first field are ignored. The base template and source TOML keep their defaults.
         */
        fun fromNativeSummary(summary: String): TouchLayout? {
            var id = ""
            var displayName = ""
            var author = ""
            val controls = mutableListOf<TouchControl>()

            summary.lineSequence().forEach { line ->
                if (line.isBlank()) return@forEach
                val parts = line.split('\t')
                when (parts.firstOrNull()) {
                    "ok" -> {
                        id = parts.getOrElse(1) { "" }
                        displayName = parts.getOrElse(2) { "" }
                        author = parts.getOrElse(3) { "" }
                    }
                    "control" -> {
                        val controlId = parts.getOrElse(1) { "" }
                        // An unknown kind, a blank id, or a missing or non-numeric center or size
                        // column drops the control through return@forEach, which moves on to the
                        // next line.
                        val kind = TouchControlKind.fromStorageName(parts.getOrElse(3) { "" }) ?: return@forEach
                        if (controlId.isBlank()) return@forEach
                        val parsed = TouchControl(
                            id = controlId,
                            label = parts.getOrElse(2) { "" }.ifBlank { controlId },
                            kind = kind,
                            centerX = parts.getOrElse(4) { "" }.toFloatOrNull()?.coerceIn(0f, 1f) ?: return@forEach,
                            centerY = parts.getOrElse(5) { "" }.toFloatOrNull()?.coerceIn(0f, 1f) ?: return@forEach,
                            width = parts.getOrElse(6) { "" }.toFloatOrNull()?.coerceIn(0.03f, 1f) ?: return@forEach,
                            height = parts.getOrElse(7) { "" }.toFloatOrNull()?.coerceIn(0.03f, 1f) ?: return@forEach,
                            buttonMask = parts.getOrElse(8) { "" }.toIntOrNull() ?: 0,
                            round = parts.getOrElse(9) { "1" } != "0"
                        )
                        controls += parsed
                    }
                }
            }

            return if (controls.isEmpty()) null else TouchLayout(
                id = id.ifBlank { "imported_touch_layout" },
                displayName = displayName.ifBlank { id.ifBlank { "imported_touch_layout" } },
                controls = controls,
                author = author.ifBlank { "Imported" }
            )
        }

        /**
         * Backslashes must be escaped before quotes. Otherwise the backslashes added for quotes
         * would be doubled. Line breaks become spaces so each value stays on one line for
         * fromToml. For example, the value a"b is written as "a\"b".
         */
        private fun quote(value: String): String {
            return "\"" + value
                .replace("\\", "\\\\")
                .replace("\"", "\\\"")
                .replace("\n", " ")
                .replace("\r", " ") + "\""
        }

        /** The line up to the first '#' that stands outside a quoted string. */
        private fun stripComment(line: String): String {
            var quoted = false
            var escaped = false
            line.forEachIndexed { index, char ->
                when {
                    // The character after an escaping backslash is skipped, so an escaped quote
                    // does not end the string. For example, in label = "a\"#b" # c the text is cut
                    // at the second '#'.
                    escaped -> escaped = false
                    // A backslash starts an escape only inside quotes. Outside quotes it is an
                    // ordinary character.
                    char == '\\' -> escaped = quoted
                    char == '"' -> quoted = !quoted
                    char == '#' && !quoted -> return line.substring(0, index)
                }
            }
            return line
        }

        /**
         * Trailing commas are trimmed first, so both "1.0," and "\"a\"," are read cleanly. Text
         * without surrounding quotes, such as numbers, booleans and inline tables, is returned
         * after trimming only.
         */
        private fun unquote(value: String): String {
            val trimmed = value.trim().trimEnd(',')
            if (trimmed.length < 2 || trimmed.first() != '"' || trimmed.last() != '"') {
                return trimmed
            }
            // Inside the quotes, a backslash keeps the next character literally, so \" becomes "
            // and \\ becomes \. A lone trailing backslash is dropped. For example, "a\"b" unquotes
            // to a"b.
            val inner = trimmed.substring(1, trimmed.length - 1)
            val builder = StringBuilder()
            var escaped = false
            inner.forEach { char ->
                if (escaped) {
                    builder.append(char)
                    escaped = false
                } else if (char == '\\') {
                    escaped = true
                } else {
                    builder.append(char)
                }
            }
            return builder.toString()
        }
    }
}

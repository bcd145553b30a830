/*
 * Builds the factory touch layouts: two slot defaults from one Xbox 360 style template, plus six
 * named presets. Every function constructs new TouchLayout and TouchControl objects on each call
 * rather than sharing instances. preset accepts either display names or snake-case ids and falls
 * back to FPS Full. fpsCompact and actionAdventure derive from fpsFull's control list, so any edit
 * to fpsFull carries into both. The private button and rect helpers fix the kind to Button and
 * supply the standard sizes.
 */
package emu.x360mobile.controller.shared

object TouchLayouts {
    const val FactoryLayoutRevision = 8

    const val PrimarySlotId = "primary"
    const val SecondarySlotId = "secondary"

    /**
     * The order here fixes the order of slotIds() and slotDefaults(): primary first, then
     * secondary.
     */
    private val slotIds = listOf(PrimarySlotId, SecondarySlotId)

    /**
     * Display names in the order presets() returns them. Each must match a branch in preset(), or
     * preset() returns FPS Full for it.
     */
    private val presetNames = listOf(
        "FPS Compact",
        "FPS Full",
        "Action Adventure",
        "Arcade D-Pad",
        "Driving",
        "Minimal Starter",
    )

    fun presets(): List<TouchLayout> = presetNames.map(::preset)

    /**
     * Matches both the display name and the snake-case id of each preset; any other string yields
     * fpsFull().
     */
    fun preset(name: String): TouchLayout {
        return when (name) {
            "FPS Full", "fps_full" -> fpsFull()
            "FPS Compact", "fps_compact" -> fpsCompact()
            "Minimal Starter", "minimal_starter" -> minimalStarter()
            "Arcade D-Pad", "arcade_dpad" -> arcadeDpad()
            "Action Adventure", "action_adventure" -> actionAdventure()
            "Driving", "driving" -> driving()
            else -> fpsFull()
        }
    }

    fun slotIds(): List<String> = slotIds

    /**
     * Exact, case-sensitive match against the two slot ids.
     */
    fun isSlot(id: String): Boolean = id in slotIds

    /**
     * Any id other than the secondary slot id, unknown ones included, is named Primary.
     */
    fun slotDisplayName(id: String): String = when (id) {
        SecondarySlotId -> "Secondary"
        else -> "Primary"
    }

    /** Factory default layout for a slot; unknown slot ids fall back to the primary slot. */
    fun xbox360Standard(slotId: String = PrimarySlotId): TouchLayout {
        // Normalizing before building keeps id and displayName consistent. For example, "tertiary"
        // gives id primary and name Primary.
        val id = if (isSlot(slotId)) slotId else PrimarySlotId
        // All positions and sizes here lie between 0 and 1 and are scaled by the display geometry.
        // The sticks, triggers and pause control carry no buttonMask, while every Button control
        // has one. Only this layout sets baseTemplate.
        return TouchLayout(
            id = id,
            displayName = slotDisplayName(id),
            controls = listOf(
                TouchControl(
                    id = "left_stick",
                    label = "L",
                    kind = TouchControlKind.LeftStick,
                    centerX = 0.115f,
                    centerY = 0.62f,
                    width = 0.23f,
                    height = 0.23f,
                ),
                button("du", "↑", 0.32f, 0.74f, XInputButtons.DpadUp, 0.075f),
                button("dd", "↓", 0.32f, 0.90f, XInputButtons.DpadDown, 0.075f),
                button("dl", "←", 0.275f, 0.82f, XInputButtons.DpadLeft, 0.075f),
                button("dr", "→", 0.36499998f, 0.82f, XInputButtons.DpadRight, 0.075f),
                TouchControl(
                    id = "right_stick",
                    label = "R",
                    kind = TouchControlKind.RightStick,
                    centerX = 0.72770685f,
                    centerY = 0.8166105f,
                    width = 0.24f,
                    height = 0.24f,
                ),
                button("y", "Y", 0.8691809f, 0.49541667f, XInputButtons.Y, 0.11f),
                button("b", "B", 0.91980594f, 0.5854167f, XInputButtons.B, 0.11f),
                button("a", "A", 0.8691809f, 0.6754167f, XInputButtons.A, 0.11f),
                button("x", "X", 0.8185559f, 0.5854167f, XInputButtons.X, 0.11f),
                TouchControl(
                    id = "lb",
                    label = "LB",
                    kind = TouchControlKind.Button,
                    centerX = 0.10f,
                    centerY = 0.37f,
                    width = 0.40f,
                    height = 0.14f,
                    buttonMask = XInputButtons.LeftShoulder,
                    round = false,
                ),
                TouchControl(
                    id = "lt",
                    label = "LT",
                    kind = TouchControlKind.LeftTrigger,
                    centerX = 0.11f,
                    centerY = 0.216f,
                    width = 0.48f,
                    height = 0.224f,
                    round = false,
                ),
                TouchControl(
                    id = "rt",
                    label = "RT",
                    kind = TouchControlKind.RightTrigger,
                    centerX = 0.89f,
                    centerY = 0.216f,
                    width = 0.48f,
                    height = 0.224f,
                    round = false,
                ),
                TouchControl(
                    id = "rb",
                    label = "RB",
                    kind = TouchControlKind.Button,
                    centerX = 0.90f,
                    centerY = 0.37f,
                    width = 0.40f,
                    height = 0.14f,
                    buttonMask = XInputButtons.RightShoulder,
                    round = false,
                ),
                TouchControl(
                    id = "back",
                    label = "Back",
                    kind = TouchControlKind.Button,
                    centerX = 0.44f,
                    centerY = 0.93f,
                    width = 0.11f,
                    height = 0.11f,
                    buttonMask = XInputButtons.Back,
                    round = false,
                ),
                TouchControl(
                    id = "start",
                    label = "Start",
                    kind = TouchControlKind.Button,
                    centerX = 0.56f,
                    centerY = 0.93f,
                    width = 0.11f,
                    height = 0.11f,
                    buttonMask = XInputButtons.Start,
                    round = false,
                ),
                button("l3", "L3", 0.115f, 0.80f, XInputButtons.LeftThumb, 0.095f),
                button("r3", "R3", 0.6500001f, 0.6500001f, XInputButtons.RightThumb, 0.095f),
                TouchControl(
                    id = "pause",
                    label = "Ⅱ",
                    kind = TouchControlKind.Pause,
                    centerX = 0.5f,
                    centerY = 0.89f,
                    width = 0.11f,
                    height = 0.11f,
                    round = false,
                ),
            ),
            baseTemplate = "xbox360_standard",
        )
    }

    /**
     * One standard layout per slot, with ids primary then secondary, each built by its own call.
     */
    fun slotDefaults(): List<TouchLayout> = slotIds.map(::xbox360Standard)

    /**
     * Positional TouchControl arguments run id, label, kind, centerX, centerY, width, height. The
     * face buttons use the helper's default size of 0.105, while the D-pad, bumpers and thumb
     * buttons pass smaller sizes.
     */
    fun fpsFull(): TouchLayout = TouchLayout(
        id = "fps_full",
        displayName = "FPS Full",
        controls = listOf(
            TouchControl("left_stick", "L", TouchControlKind.LeftStick, 0.15f, 0.75f, 0.22f, 0.22f),
            TouchControl("pause", "Ⅱ", TouchControlKind.Pause, 0.08f, 0.13f, 0.13f, 0.08f, round = false),
            TouchControl("right_stick", "R", TouchControlKind.RightStick, 0.78f, 0.77f, 0.20f, 0.20f),
            button("a", "A", 0.88f, 0.66f, XInputButtons.A),
            button("b", "B", 0.94f, 0.52f, XInputButtons.B),
            button("x", "X", 0.80f, 0.52f, XInputButtons.X),
            button("y", "Y", 0.87f, 0.38f, XInputButtons.Y),
            button("lb", "LB", 0.14f, 0.16f, XInputButtons.LeftShoulder, 0.095f),
            button("rb", "RB", 0.86f, 0.16f, XInputButtons.RightShoulder, 0.095f),
            TouchControl("lt", "LT", TouchControlKind.LeftTrigger, 0.31f, 0.15f, 0.12f, 0.09f, round = false),
            TouchControl("rt", "RT", TouchControlKind.RightTrigger, 0.69f, 0.15f, 0.12f, 0.09f, round = false),
            rect("back", "Back", 0.42f, 0.88f, XInputButtons.Back),
            rect("start", "Start", 0.58f, 0.88f, XInputButtons.Start),
            button("l3", "L3", 0.15f, 0.91f, XInputButtons.LeftThumb, 0.072f),
            button("r3", "R3", 0.78f, 0.91f, XInputButtons.RightThumb, 0.072f),
            button("du", "↑", 0.30f, 0.63f, XInputButtons.DpadUp, 0.075f),
            button("dd", "↓", 0.30f, 0.79f, XInputButtons.DpadDown, 0.075f),
            button("dl", "←", 0.24f, 0.71f, XInputButtons.DpadLeft, 0.075f),
            button("dr", "→", 0.36f, 0.71f, XInputButtons.DpadRight, 0.075f),
        ),
    )

    /**
     * Reuses fpsFull's controls in their original order minus the D-pad and both bumpers, which
     * leaves 13 of its 19 controls.
     */
    fun fpsCompact(): TouchLayout = TouchLayout(
        id = "fps_compact",
        displayName = "FPS Compact",
        controls = fpsFull().controls.filterNot {
            // Ids are compared exactly, so renaming one of these controls in fpsFull would keep it
            // in this layout.
            it.id in setOf("du", "dd", "dl", "dr", "lb", "rb")
        },
    )

    /**
     * Has only two face buttons and no triggers, bumpers or D-pad, for 9 controls.
     */
    fun minimalStarter(): TouchLayout = TouchLayout(
        id = "minimal_starter",
        displayName = "Minimal Starter",
        controls = listOf(
            TouchControl("left_stick", "L", TouchControlKind.LeftStick, 0.15f, 0.75f, 0.22f, 0.22f),
            TouchControl("pause", "Ⅱ", TouchControlKind.Pause, 0.08f, 0.13f, 0.13f, 0.08f, round = false),
            TouchControl("right_stick", "R", TouchControlKind.RightStick, 0.79f, 0.75f, 0.22f, 0.22f),
            button("a", "A", 0.90f, 0.55f, XInputButtons.A),
            button("b", "B", 0.82f, 0.43f, XInputButtons.B),
            rect("back", "Back", 0.42f, 0.88f, XInputButtons.Back),
            rect("start", "Start", 0.58f, 0.88f, XInputButtons.Start),
            button("l3", "L3", 0.15f, 0.91f, XInputButtons.LeftThumb, 0.072f),
            button("r3", "R3", 0.79f, 0.91f, XInputButtons.RightThumb, 0.072f),
        ),
    )

    /**
     * Has no analog sticks. The four D-pad buttons use size 0.10 instead of 0.075, and L3 and R3
     * remain as plain buttons.
     */
    fun arcadeDpad(): TouchLayout = TouchLayout(
        id = "arcade_dpad",
        displayName = "Arcade D-Pad",
        controls = listOf(
            button("du", "↑", 0.18f, 0.55f, XInputButtons.DpadUp, 0.10f),
            TouchControl("pause", "Ⅱ", TouchControlKind.Pause, 0.08f, 0.13f, 0.13f, 0.08f, round = false),
            button("dd", "↓", 0.18f, 0.79f, XInputButtons.DpadDown, 0.10f),
            button("dl", "←", 0.10f, 0.67f, XInputButtons.DpadLeft, 0.10f),
            button("dr", "→", 0.26f, 0.67f, XInputButtons.DpadRight, 0.10f),
            button("a", "A", 0.82f, 0.63f, XInputButtons.A),
            button("b", "B", 0.91f, 0.52f, XInputButtons.B),
            button("x", "X", 0.73f, 0.52f, XInputButtons.X),
            button("y", "Y", 0.82f, 0.41f, XInputButtons.Y),
            rect("back", "Back", 0.42f, 0.88f, XInputButtons.Back),
            rect("start", "Start", 0.58f, 0.88f, XInputButtons.Start),
            button("l3", "L3", 0.31f, 0.91f, XInputButtons.LeftThumb, 0.072f),
            button("r3", "R3", 0.69f, 0.91f, XInputButtons.RightThumb, 0.072f),
        ),
    )

    /**
     * Identical to fpsFull except the right stick moves from (0.78, 0.77) to (0.76, 0.72). copy
     * keeps the stick's other fields unchanged.
     */
    fun actionAdventure(): TouchLayout = TouchLayout(
        id = "action_adventure",
        displayName = "Action Adventure",
        controls = fpsFull().controls.map { control ->
            if (control.id == "right_stick") control.copy(centerX = 0.76f, centerY = 0.72f) else control
        },
    )

    /**
     * Both triggers sit near the bottom, and there is no right stick, Y button, bumpers or D-pad,
     * which leaves 11 controls.
     */
    fun driving(): TouchLayout = TouchLayout(
        id = "driving",
        displayName = "Driving",
        controls = listOf(
            TouchControl("left_stick", "L", TouchControlKind.LeftStick, 0.16f, 0.72f, 0.24f, 0.24f),
            TouchControl("pause", "Ⅱ", TouchControlKind.Pause, 0.08f, 0.13f, 0.13f, 0.08f, round = false),
            TouchControl("lt", "LT", TouchControlKind.LeftTrigger, 0.32f, 0.80f, 0.16f, 0.12f, round = false),
            TouchControl("rt", "RT", TouchControlKind.RightTrigger, 0.82f, 0.78f, 0.18f, 0.13f, round = false),
            button("a", "A", 0.78f, 0.55f, XInputButtons.A),
            button("b", "B", 0.89f, 0.45f, XInputButtons.B),
            button("x", "X", 0.67f, 0.45f, XInputButtons.X),
            rect("back", "Back", 0.42f, 0.88f, XInputButtons.Back),
            rect("start", "Start", 0.58f, 0.88f, XInputButtons.Start),
            button("l3", "L3", 0.16f, 0.91f, XInputButtons.LeftThumb, 0.072f),
            button("r3", "R3", 0.70f, 0.91f, XInputButtons.RightThumb, 0.072f),
        ),
    )

    /**
     * Builds a square Button control whose size sets both width and height. mask is passed
     * positionally right after height, and round is left at TouchControl's default.
     */
    private fun button(id: String, label: String, x: Float, y: Float, mask: Int, size: Float = 0.105f) =
        TouchControl(id, label, TouchControlKind.Button, x, y, size, size, mask)

    /**
     * A fixed 0.15 × 0.075 rectangular Button, which the presets use for Back and Start.
     */
    private fun rect(id: String, label: String, x: Float, y: Float, mask: Int) =
        TouchControl(
            id = id,
            label = label,
            kind = TouchControlKind.Button,
            centerX = x,
            centerY = y,
            width = 0.15f,
            height = 0.075f,
            buttonMask = mask,
            round = false,
        )
}

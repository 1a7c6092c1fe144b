package unnamed;

/**
 * Interprets the .gut cutscene scripts, running their commands through a StringUtils runner.
 */
public final class DialogController {
    private StringUtils runner;

    public DialogController() {
    }

    public final void setRunner(StringUtils runner) {
        this.runner = runner;
    }

    public final void startDialog(String path) {
        // TODO cutscene interpreter (issue: dialogs): load and start running the script at path.
    }

    /**
     * Game's state 32 calls this once a frame and runs the cutscene's end (bars out, back to the
     * map) when it answers true; nothing else steps the script, so this is the per-frame step.
     */
    public final boolean isActive() {
        // TODO cutscene interpreter (issue: dialogs): run this frame's command; true once the
        // script has ended.
        return false;
    }
}

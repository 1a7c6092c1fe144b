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

    public final boolean isActive() {
        // TODO cutscene interpreter (issue: dialogs): true while a started script is running.
        return false;
    }
}

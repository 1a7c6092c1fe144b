package unnamed;

/**
 * Interprets the .gut cutscene scripts, running their commands through a StringUtils runner.
 *
 * A .gut file is UTF-8 text, one command a line: its name from RecordEntry.commands, then its
 * arguments separated by spaces. An argument is a number, or numbers joined by commas for a list:
 * the party and their arguments of startRealWar and teachInitWar, and the dialogue lines of
 * openDialogWindow, each {speakerId,mode,textId}. Blank lines and lines starting with # are
 * skipped. Each command calls the runner method of its place, in the order of RecordEntry's
 * groups; a command with a wait answers through the runner's check of the same place.
 * playEnd is Game's ending splash (loadSplashImages, then updateSplash until it is over).
 * openSaveWindow opens Game's save slots (pauseGame, then updateState until they close), behind
 * charge 1 as the options' save row has it.
 */
public final class DialogController {
    private StringUtils runner;
    private ObjectList script = new ObjectList();
    private int current;
    private boolean started;

    public DialogController() {
    }

    public final void setRunner(StringUtils runner) {
        this.runner = runner;
    }

    public final void startDialog(String path) {
        script = new ObjectList();
        current = 0;
        started = false;
        String text = TextLine.read(path);
        int start = 0;
        while (start < text.length()) {
            int end = text.indexOf('\n', start);
            if (end < 0) {
                end = text.length();
            }
            String line = text.substring(start, end).trim();
            start = end + 1;
            if (line.length() > 0 && line.charAt(0) != '#') {
                script.add(parse(line));
            }
        }
    }

    /**
     * Game's state 32 calls this once a frame and runs the cutscene's end (bars out, back to the
     * map) when it answers true; nothing else steps the script, so this is the per-frame step.
     * Commands run one after another in a frame until one has to wait.
     */
    public final boolean isActive() {
        while (current < script.size()) {
            RecordEntry command = (RecordEntry) script.get(current);
            if (!started) {
                start(command);
                started = true;
            }
            if (!isDone(command)) {
                return false;
            }
            current++;
            started = false;
        }
        return true;
    }

    /** label is the name, kind its group and level its place in RecordEntry.commands; count is the argument count. */
    private static RecordEntry parse(String line) {
        String[] words = StringUtils.splitString(line, " ", 64);
        RecordEntry command = new RecordEntry();
        command.label = words[0];
        command.kind = -1;
        for (short kind = 0; kind < RecordEntry.commands.length; kind++) {
            for (short level = 0; level < RecordEntry.commands[kind].length; level++) {
                if (RecordEntry.commands[kind][level].equals(words[0])) {
                    command.kind = kind;
                    command.level = level;
                }
            }
        }
        StringBuffer numbers = new StringBuffer();
        for (int i = 1; i < words.length; i++) {
            if (words[i].length() > 0) {
                numbers.append(numbers.length() > 0 ? "," : "").append(words[i]);
                command.count++;
            }
        }
        int[] values = numbers.length() > 0 ? StringUtils.parseIntList(numbers.toString(), ",") : new int[0];
        command.values = new short[values.length];
        for (int i = 0; i < values.length; i++) {
            command.values[i] = (short) values[i];
        }
        if (command.kind < 0) {
            System.out.println("DialogController: unknown command " + words[0]);
        }
        return command;
    }

    private static int[] list(RecordEntry command, int from, int length) {
        int[] values = new int[length];
        for (int i = 0; i < length; i++) {
            values[i] = command.values[from + i];
        }
        return values;
    }

    private void start(RecordEntry command) {
        short[] v = command.values;
        switch (command.kind * 16 + command.level) {
            case 0: runner.selectNpc(v[0]); break;
            case 1: runner.centerCamera(v[0], v[1]); break;
            case 2: runner.scrollTo(v[0], v[1], v[2]); break;
            case 3: runner.shiftMap(v[0], v[1], v[2]); break;
            case 4: runner.setPendingTrigger(v[0]); break;
            case 5: runner.clearPendingTrigger(); break;
            case 6: runner.placeNpc(v[0], v[1], v[2]); break;
            case 16: runner.moveNpcBy(v[0], v[1]); break;
            case 17: runner.removeNpc(v[0]); break;
            case 18: runner.setNpcAction(v[0], v[1], v[2], v[3]); break;
            case 19: runner.setNpcLocation(v[0], v[1], v[2]); break;
            case 20: runner.moveNpc(v[0], v[1], v[2], v[3], v[4]); break;
            case 21: runner.setNpcPopFace(v[0], v[1], v[2]); break;
            case 22: runner.showEffect(v[0], v[1], v[2]); break;
            case 23: runner.setNpcStat(v[0], v[1], v[2]); break;
            case 24: runner.setNpcTarget(v[0], v[1]); break;
            case 25: runner.setNpcDirection(v[0], v[1]); break;
            case 26: runner.setNpcCell(v[0], v[1], v[2]); break;
            case 27: runner.setNpcVisible(v[0]); break;
            case 28: runner.stopNpcAnim(v[0]); break;
            case 32:
            case 33: {
                // The party's unit ids and their arguments are two lists of the same length.
                int n = (v.length - 1) / 2;
                if (command.level == 0) {
                    runner.startRoute(v[0], list(command, 1, n), list(command, 1 + n, n));
                } else {
                    runner.startRouteWait(v[0], list(command, 1, n), list(command, 1 + n, n));
                }
                break;
            }
            case 34: runner.beginDialog(); break;
            case 35: runner.setDialogText(v[0], v[1], v[2], v[3], v[4], v[5], v[6]); break;
            case 36: runner.setDialogOption(v[0], v[1], v[2], v[3]); break;
            case 37: runner.setDialogPortrait(v[0], v[1], v[2]); break;
            case 38: runner.setGameFlag(v[0]); break;
            case 39: runner.setDialogSpeed(v[0]); break;
            case 40: runner.setDialogBox(v[0], v[1], v[2]); break;
            case 41: runner.setDialogTimer(v[0], v[1], v[2]); break;
            case 42: runner.setDialogBackground(v[0], v[1], v[2]); break;
            case 43: runner.setDialogOffset(v[0], v[1]); break;
            case 48: runner.queueCountdown(current, v[0]); break;
            case 49: runner.openTextBox(v[0], v[1], v[2]); break;
            case 50: {
                int[][] lines = new int[v.length / 3][];
                for (int i = 0; i < lines.length; i++) {
                    lines[i] = list(command, i * 3, 3);
                }
                runner.setTextLines(lines);
                break;
            }
            case 51: runner.openSaveWindow(); break;
            case 52: runner.setScreenTint(v[0]); break;
            case 53: runner.clearScreenTint(); break;
            case 54: runner.showTextLine(v[0], v[1], v[2], v[3], v[4], v[5]); break;
            case 55: runner.setPendingKey(v[0]); break;
            case 56: runner.game.loadSplashImages(); break;
            case 57: runner.setLoadingTip(v[0]); break;
            case 58: runner.playMusic(v[0]); break;
            case 59: runner.setChannelEnabled(v[0], v[1]); break;
            default: break;
        }
    }

    private boolean isDone(RecordEntry command) {
        short[] v = command.values;
        switch (command.kind * 16 + command.level) {
            case 2: return runner.updateScroll();
            case 3: return runner.isTransitionDone();
            case 6: return runner.isPlacementDone();
            case 20: return runner.isMoveNpcEnd(v[0]);
            case 21: return runner.updatePopFace(v[0]);
            case 32: return runner.isRouteReady();
            case 33: return runner.isRouteDone();
            case 34: return runner.isDialogFinished();
            case 35: return runner.isDialogOpen();
            case 36: return runner.hasDialogChoice();
            case 37: return runner.isDialogPortraitReady();
            case 38: return runner.canProceed(v[0]);
            case 39: return runner.hasGameFlag(v[0]);
            case 40: return runner.isDialogBoxDone();
            case 41: return runner.isDialogTimerDone();
            case 42: return runner.isDialogBackgroundDone();
            case 43: return runner.isDialogOffsetDone();
            case 48: return runner.tickCountdown(current);
            case 49: return runner.updateTextBox();
            case 50: return runner.updateSpeech();
            case 51: return runner.isSaveWindowClosed();
            case 54: return runner.advanceText(v[0]);
            case 55: return runner.isKeyHandled();
            case 56: return runner.game.updateSplash();
            default: return true;
        }
    }
}

package unnamed;

/**
 * One entry of a script played by ScriptPlayer. Each branch j has its conditions in
 * condTypes[j], condArgs[j] and condNegate[j], and its actions in actionTypes[j] and
 * actionArgs[j], with actionDone[j] holding each action's progress (0 not started, 1 running,
 * 2 done). mode 0 runs at load, 1 runs once and 2 repeats. state 0 waits for a branch whose
 * conditions hold and state 1 runs branch step.
 */
public final class ScriptEntry {
    public short id;
    public byte mode;
    public byte[][] condNegate;
    public short[][] condTypes;
    public String[][] condArgs;
    public short[][] actionTypes;
    public String[][] actionArgs;
    public short[][] actionDone;
    public byte state;
    public byte step;
}

package unnamed;

//有如下参数的记录
public final class RecordEntry
{
  public String label;
  public short kind;
  public short level;
  public short values[];
  public byte flag;
  public int count;
  /** The .gut command names, one row per group; a command is known by its group and place. */
  public static String[][] commands;

  static
  {
    // Command names are grouped into four rows: camera and map display; npcs, items, skills and
    // groups; war and tutorial steps; waits, windows and music. DialogController looks names up
    // in it.
    String[][] table =
        {
        {
        "bindCameraWith", "setCamera", "moveCamera", "cameraQuake", "setMapTileLayerColor",
        "restoreMapTileLayerColor", "flushScreen"}, {
        "createNpc", "delNpc", "setNpcAction", "setNpcLocation", "moveNpc", "setNpcPopFace",
        "addItem", "removeItem", "equipItem", "unEquipItem", "addNpcSkill", "addGroup", "removeGroup"}, {
        "startRealWar", "teachInitWar", "teachEndWar", "teachAttack", "teachBeAttacked", "teachUseItem",
        "teachDefend", "teachDie", "teachWarSelectBaseAction", "teachWarSelectSkillAction",
        "teachWarSelectItemAction", "teachWarSetObject"}, {
        "wait", "openPopWindow", "openDialogWindow", "openSaveWindow", "setFrontColor", "restoreFrontColor",
        "paintString", "openChargeWindow", "playEnd", "setLoadingTip", "playMusic", "setAppear"}
        };
    commands = table;
  }
}

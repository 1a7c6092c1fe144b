/*
 * Loads a table resource into parallel arrays: one name per record, an optional description, and a
 * fixed-width row of integers. Accessors read fixed columns of a row, and the other methods
 * combine columns into effect arrays, buff deltas, prices, skill frames and experience values.
 * Results are handed to UnitData. The constructor must finish before any other call. If loading
 * throws, the exception is caught and the arrays may be left null or partly filled.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.EOFException;

public final class GameData
{
  private String names[]; //名称
  private String descriptions[]; //描述
  public int table[][]; //数值表
  private int count;

  private int recordCount;
  public GameData(String path, int valueSize)
  {
    try
    {
      DataInputStream in = new DataInputStream("v".getClass().getResourceAsStream(path));
      // The header is a record count, then the number of values per record, then a flag byte. A
      // nonzero flag means every record carries a description after its name.
      recordCount = Animation.readShort(in);

      int valueCount = Animation.readShort(in);
      boolean hasDescriptions = in.readByte() != 0 ? true : false;

      count = recordCount;
      names = new String[recordCount];
      descriptions = new String[recordCount];
      table = new int[recordCount][valueCount];

      for (int i = 0; i < recordCount; ++i)
      {
        names[i] = Animation.readUtf(in);

        if (hasDescriptions)
        {
          descriptions[i] = Animation.readUtf(in);
        }

        for (int j = 0; j < valueCount; ++j)
        {
          // A valueSize of 2 selects four-byte big-endian integers, so the bytes 0,0,1,2 give 258.
          // Any other value reads each entry through Animation.readShort.
          if (valueSize == 2)
          {
            int ch1 = in.read();
            int ch2 = in.read();
            int ch3 = in.read();
            int ch4 = in.read();
            // The OR is negative only when at least one read returned -1 at end of stream.
            if ( (ch1 | ch2 | ch3 | ch4) < 0)
            {
              throw new EOFException();
            }
            table[i][j] = (ch1 << 24) + (ch2 << 16) + (ch3 << 8) + (ch4 << 0);
          }

          else
          {
            table[i][j] = Animation.readShort(in);
          }
        }
      }
      in.close();
    }
    catch (Exception ex)
    {
    }
  }

  /*
   * 得到技能的名称
   */
  public final String getName(int index)
  {
    // -100 is checked before the bounds test and returns its own label. Every other out-of-range
    // index falls through to the fallback string.
    if (index == -100)
      return "卸下";
    else if (isValidIndex(index))
      return names[index];
    else
      return "无";
  }

  /*
   * 得到技能描述
   */
  public final String getDescription(int index)
  {
    if (isValidIndex(index))
      return descriptions[index];
    else
      return "无";
  }

  /**
   * 取得技能需要具备的等级
   * @param index
   * @return
   */

  public final int getLevel(int index)
  {
    return isValidIndex(index) ? table[index][1] : 0;
  }

  /**
   * 判断技能索引号是否有效
   * @param idx int
   * @return boolean
   */
  private boolean isValidIndex(int idx)
  {
    // count is always equal to recordCount, so this checks against the number of loaded rows.
    return (idx >= 0 && idx < count);
  }

  /**
   * Reads column 4, the same column as getCost and getSpeed, without a bounds check.
   */
  public final int getMaxHp(int index)
  {
    return table[index][4];
  }

  /**
   * 给与用户技能效应
   * @param id int
   * @param unit UnitData
   */
  public final void applyEffect(int id, UnitData unit)
  {
    // Ids 25, 26 and 32 to 34 act directly on the unit and return early. Every other id goes
    // through buildEffects and then the wait-timer check.
    if (id == 25)
    {
      unit.gainExp(10000000);
      return;
    }
    else
    if (id == 26)
    {
      for (int i = 0; i < unit.skillList.size(); ++i)
      {
        unit.upgradeSkill(i, 100000);
      }
      unit.collectLevelUpMessages();
      return;
    }
    
    else if(id==32)
    {
     unit.attack+=5;
     return;
    }
    else if(id==33)
    {
      unit.defense+=5;
      return;
    } else if(id==34)
    {
      unit.resistance+=5;
      return;
    }
    
    ObjectList data = buildEffects(id);
    for (int i = 0; i < data.size(); ++i)
    {
      unit.applyEffect( (int[]) data.get(i));
    }

    // b is true when column 4 is 6 or equals the unit's aiDelay. The timer is then reset to 7
    // unless aiDelay is already 7.
    boolean b = getMaxHp(id) == 6 || getMaxHp(id) == unit.aiDelay;
    if (unit.aiDelay != 7 && b)
    {
      unit.resetWaitTimer( (byte) 7);
    }
  }

  public final ObjectList buildEffects(int skillid)
  {
    ObjectList ans = new ObjectList();
    int base = 0;
    // Column 6 holds the number of effects. Effect k occupies the four columns starting at 7 + 4k,
    // so with n = 2 it reads columns 7-10 and 11-14.
    int n = table[skillid][6]; //多少个效应

    for (int i = 0; i < n; ++i)
    {
      int[] eff=null;
      // Effect types 1 and 3 take three columns and append the fixed values 1 and 100, giving five
      // elements. Other types copy all four columns.
      if (table[skillid][base + 7] == 1 || table[skillid][base + 7] == 3)
      {
         eff = new int[]
             {
             table[skillid][base + 7], table[skillid][base + 8], table[skillid][base + 9],1,100};
      }
      else
      { eff = new int[]
             {
             table[skillid][base + 7], table[skillid][base + 8], table[skillid][base + 9], table[skillid][base + 10]};
      }

      ans.add(eff);
      base += 4;
    }
    return ans;

  }

  /**
   * 取得技能的定向
   * @param index
   * @return
   */

  public final int getType(int index)
  {
    return isValidIndex(index) ? table[index][3] : -1;
  }

  /**
   * 取得技能的方位分类
   * @param id
   * @return
   */
  public final int getCategory(int id)
  {
    // Types 1-5 map to 0, 6-7 to 1 and 8-9 to 2. Type 0 and the -1 returned for an invalid index
    // both give -1.
    int type = getType(id);
    if (type > 0 && type <= 5)
    {
      return 0;
    }
    else if (type >= 6 && type <= 7)
    {
      return 1;
    }
    else if (type >= 8 && type <= 9)
    {
      return 2;
    }
    return -1;
  }
  /**
   * 取得技能价格
   * @param index
   * @return
   */

  public final int getCost(int index)
  {
    return isValidIndex(index) ? table[index][4] : -1;
  }

  /**
   * 取得技能的有效距离等级
   * @param index
   * @return
   */

  public final int getRange(int index)
  {
    return isValidIndex(index) ? table[index][10] : 1;
  }

  public final int getDuration(int index)
  {
    return isValidIndex(index) ? table[index][11] : -1;
  }

  /**
   * 取得技能记录（攻，防,速，幸运,变化公式）
   * @param id
   * @return
   */
  public final int[] getRecord(int id)
  {
    // Matches on column 0 instead of using id as a row index. It copies columns 5-9 of the first
    // matching row and returns null when no row matches.
    int[] info = new int[5];
    for (int i = 0; i < table.length; ++i)
    {
      if (table[i][0] == id)
      {
        for (int j = 5; j < info.length + 5; ++j)
        {
          info[j - 5] = table[i][j];
        }
        return info;
      }
    }
    return null;

  }

  /**
   * 判断技能的使用条件（多少人）
   * @param id
   * @param unit
   * @return
   */
  public final boolean matchesPlayer(int id, UnitData unit)
  {
    int type = getType(id);
    switch (type)
    {
    case 6:
    case 8:
      if (!unit.hasBonus())
        return true;
      break;
    case 7:
    case 9:
      if (unit.hasBonus())
        return true;
      break;
    default:
      if (type == unit.getSpeedBonus())
      {
        return true;
      }
      break;
    }
    return false;
  }

  /**
   * 取得两个记录的差值
   * @param id1
   * @param id2
   * @return
   */
  public final int[] diffRecords(int id1, int id2)
  {
    int[] rec1 = new int[5];
    int[] rec2 = new int[5];

    // A negative id leaves its side as an all-zero record. For rec1 = {3,1,0,0,0} and rec2 =
    // {1,1,0,0,0} the result is {2,0,0,0,0}.
    if (id1 >= 0)
      rec1 = getRecord(id1);
    if (id2 >= 0)
      rec2 = getRecord(id2);

    for (int i = 0; i < rec1.length; ++i)
    {
      rec1[i] -= rec2[i];
    }
    return rec1;
  }

  public final void applyItem(int id, UnitData unit)
  {
    int type = 0;
    // Negative ids map to fixed types: -2 to 6, -3 to 8, -1 to 1, and any other negative value
    // keeps type 0.
    if(id>=0)
      type=getType(id);
    else if(id==-2)
    {
      type = 6;
    }else if(id==-3)
      type=8;
    else if(id==-1)
      type = 1;
    switch (type)
    {
    case 6:
    case 8:
    case 7:
    case 9:

      // Types 8 and 9 use buff slot 2, types 6 and 7 use slot 1, and everything else uses slot 0.
      // The unit receives the new record minus the record currently in that slot, and the slot
      // then records id. So id -2 applies zero minus the current slot-1 record.
      switch (type)
      {
      case 8:
      case 9:



        unit.applyBuff(this.diffRecords(id, unit.getBuffTarget(2)));
        unit.buffTargets[2] = id;
        break;
      case 6:
      case 7:


        unit.applyBuff(this.diffRecords(id, unit.getBuffTarget(1)));
        unit.buffTargets[1] = id;
        break;

      }
      break;
    default:

      unit.applyBuff(this.diffRecords(id, unit.getBuffTarget(0)));
      unit.buffTargets[0] = id;


      break;

    }

  }


  /**
   * 取得技能攻击力
   * @param id
   * @return
   */

  public final int getAttack(int id)
  {
    return this.table[id][1];
  }

  /**
   * 取得技能的防御力
   * @param id
   * @return
   */

  public final int getDefense(int id)
  {
    return this.table[id][2];
  }

  /**
   * 取得速度
   * @param id
   * @return
   */

  public final int getSpeed(int id)
  {
    return this.table[id][4];
  }
  /**
   * 取得使用的概率
   * @param id
   * @return
   */

  public final int getAccuracy(int id)
  {
    return this.table[id][5];
  }
  /**
   * 取得对攻击的标记
   * @param id
   * @return
   */
  private int getFlag(int id)
  {
    return this.table[id][8];
  }

  /**
   * 技能价格的公式
   * @param id
   * @param level
   * @return
   */

  public final int getPrice(int id, int level)
  {
    int price = 0;
    // The first matching rule sets the base price, so the listed ids take 500 whatever their type
    // or flag.
    if (id == 4 || id == 22 || id == 26 || id == 18 || id == 32)
    {
      price = 500;
    }
    else if (this.getType(id) == 0 && this.getFlag(id) == 1 && this.getSpeed(id) == 5)
    {
      price = 400;
    }
    else if (this.getType(id) == 0 && this.getFlag(id) == 1)
    {
      price = 160;
    }
    else if (this.getSpeed(id) == 5)
    {
      price = 300;
    }
    else
    {
      price = 200;
    }

    long a = 1;
    long b = 1;
    // a / b approaches 1.2^(level-1) using integers. For base 200 at level 3, a = 144 * 200 =
    // 28800 and b = 100, giving 28800 / 100 / 10 = 28. A level of 1 or below gives 200 / 10 = 20.
    for (int i = 1; i < level; ++i)
    {
      a *= 12;
      b *= 10;
    }

    a *= price;

    return (int) (a / b / 10);

  }

  public final ObjectList buildSkillFrames(int id, int level)
  {
    ObjectList skillFrames = new ObjectList();

    // A frame is built only when column 8 is 1; otherwise the list is empty. With level 2 the
    // third element is column 9 + 2 * column 10. Column 17 gives both the extra length and the
    // number of trailing values, which are copied from column 18 onward.
    if (this.getFlag(id) == 1)
    {
      int[] skillFrame = new int[5 + table[id][17]];
      skillFrame[0] = 1;
      skillFrame[1] = 1;
      skillFrame[2] = table[id][9] + level * table[id][10];
      skillFrame[3] = table[id][17];
      skillFrame[4] = table[id][15] + level * table[id][16];
      for (int i = 0; i < table[id][17]; ++i)
      {
        skillFrame[i + 5] = table[id][i + 17 + 1];
      }
      skillFrames.add(skillFrame);

    }
    return skillFrames;
  }

  public final int calcExperience(int form, int index, int level)
   {
     if (level == 10)
       return 0;

     int nextLevel = level + 1;

     // The factor starts at 12 + form. It gains 25 when column 4 is 5 and 15 when the type is 0
     // and column 8 is 1. Level 10 always gives 0, and integer division truncates the result.
     int factor = 10 + (form + 2);
     if (this.getSpeed(index) == 5)
     {
       factor += 25;
     }



     if ( (this.getType(index) == 0) && (this.getFlag(index) == 1))
     {
       factor += 15;
     }



     // For example, level 1, form 0, with no bonuses: factor = 12, giving (1*12*2*12)/10 = 28. Level
     // 0 gives 0.
     return ( (nextLevel - 1) * (nextLevel * 3 + 6) * nextLevel * factor) / 10;
   }
 }

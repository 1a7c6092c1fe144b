/*
 * Runs an event script: a binary resource of entries, each holding condition branches and a list
 * of actions per branch, checked and carried out through a DreamScriptAct. setActions has to be
 * called before loadScript. loadScript parses the entries and attaches the script's progress
 * record, which holds one state byte per entry id and is created on first load. It then discards
 * one-shot entries that are already finished and runs mode 0 entries at once before dropping them.
 * runEntries advances the remaining entries on each call, and saveRecord and loadRecord write or
 * read the progress records of every script to or from a record store slot.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

public final class ScriptPlayer {
	/**
	 * While runEntries is looping, running is true, and runningId and runningStep hold the current
	 * entry's id and its branch index + 1; saveRecord and the map-change action read them.
	 */
	private boolean running;
	private int runningId;
	private int runningStep;

	/**
	 * Makes sure the record store exists with three empty slots before any save or load.
	 */
	public ScriptPlayer(int rms) {
		initStore(3);
	}

	public final void setActions(DreamScriptAct actions) {
		this.actions = actions;
	}

	/**
	 * Layout: a short entry count, then for each entry a short id, a byte mode and five nested
	 * arrays whose outer and inner lengths are each a byte: negate flags, condition types,
	 * condition argument strings, action types and action argument strings. actionDone is built to
	 * the same shape as actionTypes, all 0. Exceptions are swallowed, so bad data leaves only the
	 * entries read so far.
	 */
	public final void loadScript(String resource) {
		this.entries = new ObjectList();
		running = false;
		DataInputStream dis = null;
		try {
			dis = new DataInputStream(new ByteArrayInputStream(Utils.readResource(resource)));
			short count = dis.readShort();
			for (int i = 0; i < count; i++) {
				ScriptEntry entry = new ScriptEntry();
				entry.id = dis.readShort();
				entry.mode = dis.readByte();
				entry.condNegate = new byte[dis.readByte()][];
				for (int j = 0; j < entry.condNegate.length; j++) {
					entry.condNegate[j] = new byte[dis.readByte()];
					for (int k = 0; k < entry.condNegate[j].length; k++) {
						entry.condNegate[j][k] = dis.readByte();
					}
				}
				entry.condTypes = new short[dis.readByte()][];
				for (int j = 0; j < entry.condTypes.length; j++) {
					entry.condTypes[j] = new short[dis.readByte()];
					for (int k = 0; k < entry.condTypes[j].length; k++) {
						entry.condTypes[j][k] = (short) dis.readByte();
					}
				}
				entry.condArgs = new String[dis.readByte()][];
				for (int j = 0; j < entry.condArgs.length; j++) {
					entry.condArgs[j] = new String[dis.readByte()];
					for (int k = 0; k < entry.condArgs[j].length; k++) {
						entry.condArgs[j][k] = dis.readUTF();
					}
				}
				entry.actionTypes = new short[dis.readByte()][];
				for (int j = 0; j < entry.actionTypes.length; j++) {
					entry.actionTypes[j] = new short[dis.readByte()];
					for (int k = 0; k < entry.actionTypes[j].length; k++) {
						entry.actionTypes[j][k] = (short) dis.readByte();
					}
				}
				entry.actionArgs = new String[dis.readByte()][];
				for (int j = 0; j < entry.actionArgs.length; j++) {
					entry.actionArgs[j] = new String[dis.readByte()];
					for (int k = 0; k < entry.actionArgs[j].length; k++) {
						entry.actionArgs[j][k] = dis.readUTF();
					}
				}
				entry.actionDone = new short[entry.actionTypes.length][];
				for (int j = 0; j < entry.actionDone.length; j++) {
					entry.actionDone[j] = new short[entry.actionTypes[j].length];
				}
				entries.add(entry);
			}

			int recordIndex;
			// A record already held under this script name, from an earlier load or from
			// loadRecord, is reused with its saved states.
			if ((recordIndex = (indexOfRecord(resource))) != -1) {
				currentRecord = (ScriptRecord) records.get(recordIndex);
			} else {
				// Entries are sorted by id before their ids are copied, because findEntryIndex
				// binary-searches entryIds; ids 5, 2, 9 become 2, 5, 9, with their states at
				// indexes 0 to 2.
				sortEntries();
				short[] ids = new short[entries.size()];
				for (int i = 0; i < ids.length; i++) {
					ids[i] = ((ScriptEntry) entries.get(i)).id;
				}
				currentRecord = new ScriptRecord();
				currentRecord.name = resource;
				currentRecord.entryIds = ids;
				currentRecord.states = new byte[ids.length];
				records.add(currentRecord);
			}
			// Finished one-shot entries are dropped first, then mode 0 entries run immediately;
			// both steps work against currentRecord, so it must be set first.
			removeDone();
			advanceWaiting();
		} catch (final Exception e) {
		} finally {
			try {
				if (dis != null) {
					dis.close();
				}
			} catch (final Exception e) {
			}
		}
	}

	/**
	 * Each call advances every entry once. A waiting entry (state 0) takes the first branch whose
	 * conditions hold, runs that branch's start actions and becomes running. A running entry runs
	 * one step of its branch's actions and, once all of them are done, stores branch + 1 as its
	 * state.
	 */
	public final void runEntries() {
		running = true;
		for (int i = 0; i < entries.size(); i++) {
			ScriptEntry entry = (ScriptEntry) entries.get(i);
			runningId = entry.id;
			runningStep = (entry.step + 1);
			switch (entry.state) {
			case 0: {
				for (int j = 0; j < entry.condTypes.length; j++) {
					if (checkConditions(entry, j)) {
						entry.state = 1;
						entry.step = (byte) j;
						runStartActions(entry, j);
						break;
					}
				}
				break;
			}
			case 1: {
				if (allDone(entry, entry.step)) {
					setState(findEntryIndex(entry.id), (byte) 0, (byte) (entry.step + 1));
					switch (entry.mode) {
					// Mode 1 entries fire once and are removed; the index steps back so the same
					// slot is visited again.
					case 1: {
						entries.removeFast(i);
						i--;
						break;
					}
					// Mode 2 entries go back to waiting with that branch's progress cleared, so
					// they can fire again; entries of other modes stay in state 1.
					case 2: {
						entry.state = 0;
						final byte stepIndex = entry.step;
						ScriptEntry alias = entry;
						for (int j = 0; j < alias.actionDone[stepIndex].length; j++) {
							alias.actionDone[stepIndex][j] = 0;
						}
						break;
					}
					}
				} else {
					runActions(entry, entry.step);
				}
				break;
			}
			}
		}
		running = false;
	}

	/**
	 * Compares the stored state of an entry in the current record: 0 means no branch has finished,
	 * and n means branch n - 1 finished last.
	 */
	public final boolean checkState(int entryId, int expectedState) {
		if (getState(findEntryIndex(entryId), (byte) 0) == expectedState) {
			return true;
		}
		return false;
	}

	/**
	 * Asks the same of another script's record by swapping it in briefly; returns false if no
	 * record with that name is held.
	 */
	public final boolean checkStateIn(String script, int entryId, int expectedState) {
		int recordIndex;
		if ((recordIndex = indexOfRecord(script)) == -1) {
			return false;
		}
		ScriptRecord saved = currentRecord;
		currentRecord = (ScriptRecord) records.get(recordIndex);
		boolean result = checkState(entryId, expectedState);
		currentRecord = saved;
		return result;
	}

	/**
	 * Drops mode 1 entries whose record state is nonzero, so a one-shot entry finished in an
	 * earlier load does not run again.
	 */
	private void removeDone() {
		for (int i = 0; i < entries.size(); i++) {
			ScriptEntry entry;
			if ((entry = (ScriptEntry) entries.get(i)).mode == 1 && getState(findEntryIndex(entry.id), (byte) 0) != 0) {
				entries.removeFast(i);
				i--;
			}
		}
	}

	/**
	 * Mode 0 entries run inside this call: the actions of the first matching branch are driven in
	 * a loop until all are done, and the result is stored. Every mode 0 entry is then removed,
	 * whether or not a branch matched.
	 */
	private void advanceWaiting() {
		for (int i = 0; i < entries.size(); i++) {
			ScriptEntry entry;
			if ((entry = (ScriptEntry) entries.get(i)).mode == 0) {
				for (int j = 0; j < entry.condTypes.length; j++) {
					if (checkConditions(entry, j)) {
						runStartActions(entry, j);
						while (!allDone(entry, j)) {
							runActions(entry, j);
						}
						setState(findEntryIndex(entry.id), (byte) 0, (byte) (j + 1));
						break;
					}
				}
				entries.removeFast(i);
				i--;
			}
		}
	}

	// The kind argument is ignored; states are stored per entry only.
	private void setState(int index, byte kind, byte value) {
		currentRecord.states[index] = value;
	}

	private byte getState(int index, byte kind) {
		return currentRecord.states[index];
	}

	private int findEntryIndex(int id) {
		return StringUtils.binarySearch(currentRecord.entryIds, id);
	}

	/**
	 * Sorts by ascending id through swaps on the list; runs only when a new record is built.
	 */
	private void sortEntries() {
		for (int i = 0; i < entries.size() - 1; i++) {
			for (int j = i + 1; j < entries.size(); j++) {
				if (((ScriptEntry) entries.get(j)).id < ((ScriptEntry) entries.get(i)).id) {
					entries.swap(i, j);
				}
			}
		}
	}

	private int indexOfRecord(String name) {
		for (int i = 0; i < records.size(); i++) {
			ScriptRecord record;
			if ((record = (ScriptRecord) records.get(i)).name.equals(name)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * On an empty store, adds count records that each hold a short 0, meaning no scripts, so later
	 * setRecord and getRecord calls find the slots. Record ids in a new store start at 1, so slots
	 * 1 to count exist.
	 */
	private static void initStore(int count) {
		RecordStore rs = null;
		DataOutputStream dos = null;
		ByteArrayOutputStream baos = null;
		try {
			if ((rs = RecordStore.openRecordStore("fuck_script_rms", true)).getNumRecords() == 0) {
				baos = new ByteArrayOutputStream();
				(dos = new DataOutputStream(baos)).writeShort(0);
				byte[] data = baos.toByteArray();
				for (int i = 0; i < count; i++) {
					rs.addRecord(data, 0, data.length);
				}
			}
		} catch (final Exception e) {
		} finally {
			try {
				if (baos != null) {
					baos.close();
				}
				if (dos != null) {
					dos.close();
				}
				if (rs != null) {
					rs.closeRecordStore();
				}
			} catch (final Exception e) {
			}
		}
	}

	/**
	 * Writes every held record to the slot: a short record count, then for each record its name, a
	 * short id count followed by the ids, and a short state count followed by the state bytes.
	 * Errors are swallowed.
	 */
	public final void saveRecord(int slot) {
		RecordStore rs = null;
		DataOutputStream dos = null;
		ByteArrayOutputStream baos = null;
		byte state = 0;
		try {
			// A save made while entries run marks the running entry as finished with its current
			// branch. The finally block gives it back its state afterwards.
			if (running) {
				state = getState(findEntryIndex(runningId), (byte) 0);
				setState(findEntryIndex(runningId), (byte) 0, (byte) runningStep);
			}
			rs = RecordStore.openRecordStore("fuck_script_rms", true);
			baos = new ByteArrayOutputStream();
			(dos = new DataOutputStream(baos)).writeShort(records.size());
			for (int i = 0; i < records.size(); i++) {
				ScriptRecord record = (ScriptRecord) records.get(i);
				dos.writeUTF(record.name);
				dos.writeShort(record.entryIds.length);
				for (int j = 0; j < record.entryIds.length; j++) {
					dos.writeShort(record.entryIds[j]);
				}
				dos.writeShort(record.states.length);
				dos.write(record.states);
			}
			byte[] data = baos.toByteArray();
			rs.setRecord(slot, data, 0, data.length);
		} catch (final Exception e) {
		} finally {
			try {
				// Gives the running entry back its real state whether or not the write succeeded.
				if (running) {
					setState(findEntryIndex(runningId), (byte) 0, state);
				}

				if (baos != null) {
					baos.close();
				}
				if (dos != null) {
					dos.close();
				}
				if (rs != null) {
					rs.closeRecordStore();
				}
			} catch (final Exception e) {
			}
		}
	}

	/**
	 * Reads the layout written by saveRecord. records is cleared first, so a failed read leaves it
	 * empty or partial. currentRecord is not replaced, so the loaded states apply from the next
	 * loadScript, which finds its record by name.
	 */
	public final void loadRecord(int slot) {
		RecordStore rs = null;
		DataInputStream dis = null;
		records.clear();
		try {
			rs = RecordStore.openRecordStore("fuck_script_rms", true);
			dis = new DataInputStream(new ByteArrayInputStream(rs.getRecord(slot)));
			short count = dis.readShort();
			for (int i = 0; i < count; i++) {
				ScriptRecord record = new ScriptRecord();
				record.name = dis.readUTF();
				record.entryIds = new short[dis.readShort()];
				for (int j = 0; j < record.entryIds.length; j++) {
					record.entryIds[j] = dis.readShort();
				}
				record.states = new byte[dis.readShort()];
				dis.read(record.states);
				records.add(record);
			}
		} catch (final Exception e) {
		} finally {
			try {
				if (dis != null) {
					dis.close();
				}
				if (rs != null) {
					rs.closeRecordStore();
				}
			} catch (final Exception e) {
			}
		}
	}

	/**
	 * A branch passes when every condition holds after optional inversion (negate byte 1);
	 * checking stops at the first failure, and an empty branch passes. Arguments are comma lists
	 * of ints: type 2 with "3,10,20,40,50" calls isObjectInRect(3, 10, 20, 40, 50), type 1 takes a
	 * name before the first comma, and type 8 maps the literal text null to a null scene.
	 */
	private boolean checkConditions(ScriptEntry entry, int branch) {
		boolean result = true;
		boolean negated = true;
		for (int i = 0; i < entry.condTypes[branch].length; i++) {
			switch (entry.condTypes[branch][i]) {
			case 0: {
				int[] params = StringUtils.parseIntList(entry.condArgs[branch][i], ",");
				result = this.actions.checkVariable(params[0], params[1]);
				break;
			}
			case 1: {
				String[] split;
				int[] params = StringUtils.parseIntList((split = StringUtils.splitString(entry.condArgs[branch][i], ",", 1))[1], ",");
				result = actions.checkNamedVariable(split[0], params[0], params[1]);
				break;
			}
			case 2: {
				int[] params = StringUtils.parseIntList(entry.condArgs[branch][i], ",");
				result = this.actions.isObjectInRect(params[0], params[1], params[2], params[3], params[4]);
				break;
			}
			case 3: {
				int[] params = StringUtils.parseIntList(entry.condArgs[branch][i], null);
				result = this.actions.hasObjectCount(params[0]);
				break;
			}
			case 4: {
				int[] params = StringUtils.parseIntList(entry.condArgs[branch][i], null);
				result = this.actions.hasObjectOfType(params[0]);
				break;
			}
			case 5: {
				int[] params = StringUtils.parseIntList(entry.condArgs[branch][i], ",");
				result = this.actions.hasItem(params[0], params[1], params[2]);
				break;
			}
			case 6: {
				int[] params = StringUtils.parseIntList(entry.condArgs[branch][i], null);
				result = this.actions.isObjectEnabled(params[0]);
				break;
			}
			case 7: {
				int[] params = StringUtils.parseIntList(entry.condArgs[branch][i], null);
				result = this.actions.isFinishedAt(params[0]);
				break;
			}
			case 8: {
				if (entry.condArgs[branch][i].equals("null")) {
					result = this.actions.isScene((String) null);
				} else {
					result = this.actions.isScene(entry.condArgs[branch][i]);
				}
				break;
			}
			case 9: {
				int[] params = StringUtils.parseIntList(entry.condArgs[branch][i], ",");
				result = this.actions.isAtPosition(params[0], params[1], params[2]);
				break;
			}
			case 10: {
				int[] params = StringUtils.parseIntList(entry.condArgs[branch][i], null);
				result = this.actions.isFlagSet(params[0]);
				break;
			}
			}
			switch (entry.condNegate[branch][i]) {
			case 1:
				result = !result;
			}
			if (!(negated = (negated && result))) {
				break;
			}
		}
		return negated;
	}

	/**
	 * Runs once when a branch is taken: a type 6 condition clears the choice and a type 7
	 * condition restarts.
	 */
	private void runStartActions(ScriptEntry entry, int branch) {
		for (int i = 0; i < entry.condTypes[branch].length; i++) {
			switch (entry.condTypes[branch][i]) {
			case 6:
				StringUtils.parseIntList(entry.condArgs[branch][i], null);
				this.actions.clearChoice();
				break;
			case 7:
				this.actions.restart();
				break;
			}
		}
	}

	/**
	 * True only when every action is at progress 2; a branch with no actions counts as done at
	 * once.
	 */
	private static boolean allDone(ScriptEntry entry, int branch) {
		for (int i = 0; i < entry.actionDone[branch].length; i++) {
			if (entry.actionDone[branch][i] != 2) {
				return false;
			}
		}
		return true;
	}

	// Action progress: 0 = not started, 1 = running, 2 = done. Only the first unfinished action is handled per call.
	private void runActions(ScriptEntry entry, int branch) {
		for (int i = 0; i < entry.actionTypes[branch].length; i++) {
			if (entry.actionDone[branch][i] != 2) {
				// Instant actions are marked done when they start. Types 5, 8, 9, 10 and 12 are
				// marked active instead, and later calls poll their check until it reports
				// completion. An unknown type returns without marking, so the entry stays on that
				// action.
				boolean needsStart = entry.actionDone[branch][i] == 0;
				switch (entry.actionTypes[branch][i]) {
				case 0: {
					if (needsStart) {
						// Before the map name changes, the running entry's state is stored as
						// finished with its branch, so a save made from then on counts it done.
						if (running) {
							setState(findEntryIndex(runningId), (byte) 0, (byte) runningStep);
						}
						this.actions.setMapName(entry.actionArgs[branch][i]);
						markDone(entry, branch, i);
					}
					return;
				}
				case 1: {
					if (needsStart) {
						this.actions.loadScene(entry.actionArgs[branch][i]);
						markDone(entry, branch, i);
					}
					return;
				}
				case 2: {
					if (needsStart) {
						int[] params = StringUtils.parseIntList(entry.actionArgs[branch][i], ",");
						this.actions.placeAt(params[0], params[1]);
						markDone(entry, branch, i);
					}
					return;
				}
				case 3: {
					if (needsStart) {
						int[] params = StringUtils.parseIntList(entry.actionArgs[branch][i], ",");
						this.actions.moveObject(params[0], params[1], params[2], params[3], params[4]);
						markDone(entry, branch, i);
					}
					return;
				}
				case 4: {
					if (needsStart) {
						// The argument is a map id, a comma, then rows split on |, each parsed
						// into a matrix with / and : as separators.
						String[] split = StringUtils.splitString(entry.actionArgs[branch][i], ",", -1);
						int mapId = StringUtils.parseIntList(split[0], null)[0];
						String[] rows = StringUtils.splitString(split[1], "|", -1);
						int[][][] mapData = new int[rows.length][][];
						for (int j = 0; j < mapData.length; j++) {
							mapData[j] = StringUtils.parseIntMatrix(rows[j], "/", ":");
						}
						actions.loadMapData(mapId, mapData);
						markDone(entry, branch, i);
					}
					return;
				}
				case 5: {
					if (needsStart) {
						this.actions.playScript(entry.actionArgs[branch][i]);
						markActive(entry, branch, i);
					} else if (this.actions.updateFade()) {
						markDone(entry, branch, i);
					}
					return;
				}
				case 6: {
					if (needsStart) {
						int[] params = StringUtils.parseIntList(entry.actionArgs[branch][i], ",");
						this.actions.showMessageBox(params[0], params[1], params[2], params[3]);
						markDone(entry, branch, i);
					}
					return;
				}
				case 7: {
					if (needsStart) {
						this.actions.changeStage(entry.actionArgs[branch][i]);
						markDone(entry, branch, i);
					}
					return;
				}
				case 8: {
					if (needsStart) {
						this.actions.hideMessageBox();
						markActive(entry, branch, i);
					} else if (this.actions.isMessageBoxOpen()) {
						markDone(entry, branch, i);
					}
					return;
				}
				case 9: {
					if (needsStart) {
						this.actions.initStage(entry.actionArgs[branch][i]);
						markActive(entry, branch, i);
					} else if (this.actions.updateLoading()) {
						markDone(entry, branch, i);
					}
					return;
				}
				case 10: {
					if (needsStart) {
						this.actions.setParams(StringUtils.parseIntList(entry.actionArgs[branch][i], "/"));
						markActive(entry, branch, i);
					} else if (this.actions.updateAnimation()) {
						markDone(entry, branch, i);
					}
					return;
				}
				case 11: {
					if (needsStart) {
						int[] params = StringUtils.parseIntList(entry.actionArgs[branch][i], null);
						this.actions.playMusic(params[0]);
						markDone(entry, branch, i);
					}
					return;
				}
				case 12: {
					if (needsStart) {
						int[] params = StringUtils.parseIntList(entry.actionArgs[branch][i], null);
						this.actions.triggerEffect(params[0]);
						markActive(entry, branch, i);
					} else if (this.actions.isTransitionDone()) {
						markDone(entry, branch, i);
					}
					return;
				}
				case 13: {
					if (needsStart) {
						int[] params = StringUtils.parseIntList(entry.actionArgs[branch][i], null);
						this.actions.setDelay(params[0]);
						markDone(entry, branch, i);
					}
					return;
				}
				case 14: {
					if (needsStart) {
						this.actions.setBoolFlag(entry.actionArgs[branch][i]);
						markDone(entry, branch, i);
					}
					return;
				}
				case 15: {
					if (needsStart) {
						this.actions.setCurrentName(entry.actionArgs[branch][i]);
						markDone(entry, branch, i);
					}
					return;
				}
				case 16: {
					if (needsStart) {
						int[] params = StringUtils.parseIntList(entry.actionArgs[branch][i], ",");
						this.actions.setSwitch(params[0], params[1]);
						markDone(entry, branch, i);
					}
					return;
				}
				}
				return;
			}
		}
	}

	private static void markActive(ScriptEntry entry, int branch, int actionIndex) {
		entry.actionDone[branch][actionIndex] = 1;
	}

	private static void markDone(ScriptEntry entry, int branch, int actionIndex) {
		entry.actionDone[branch][actionIndex] = 2;
	}

	/**
	 * Progress records for every script loaded or restored; saveRecord writes all of them.
	 */
	private ObjectList records = new ObjectList();
	private DreamScriptAct actions;

	/**
	 * Entries of the loaded script still to run; they are removed as they finish.
	 */
	private ObjectList entries;

	/**
	 * Record of the loaded script; its states are indexed in step with its sorted entryIds.
	 */
	private ScriptRecord currentRecord;
}

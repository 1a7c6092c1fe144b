/*
 * Runs the game canvas. run loops while running is true: it first finishes a pending charge
 * request once the sender reports ready, then repaints and waits so each frame takes at least 80
 * ms, and calls destroyApp when the loop ends. The private draw methods render single screens
 * (title and loading, game over, sound toggle, two-page help, item popup) into the shared static
 * screenGraphics and change screens by writing nextState. The item popup is a step machine kept in
 * popupStep, which markActionTime resets. The static movement helpers step a UnitData toward a
 * target, one waypoint of a pathMap path at a time, by speed pixels per call.
 */
package dream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import unnamed.Animation;
import unnamed.ColorImageLoader;
import unnamed.GameData;
import unnamed.MapView;
import unnamed.ObjectList;
import unnamed.Renderer;
import unnamed.StringUtils;
import unnamed.TextLine;
import unnamed.UnitData;
import unnamed.Utils;

public final class Game  extends Canvas implements Runnable{
/**
 * Counted down by one per frame in run until it reaches zero.
 */
private static int delayTimer;
private int lastPos;
public static boolean gamestart = false;
public static boolean paused = false;
public static int[] colorTable;
public static int[] bufferPixels;
private boolean running = true;
public static Graphics screenGraphics;
/**
 * Small plain system font; its height sets text row spacing in the popup and sound menu.
 */
public static Font font = Font.getFont(0, 0, 8);
    /**
     * Set back to 1 after every shop charge result is shown.
     */
    private static int clipMode = 1;
     public int returnState;
    private int lastDirection;
    private Image[] cardIcons;
    private Image background;
    private Image frameImage;
    public static Image buttonImage;
    private Image catImage2;
    private Image borderImage;
    private Image lunaImage;
    private Image csImage;
    /**
     * Used as column indices into a glyphRects row: widthIndex gives an icon width and heightIndex
     * its height, as the popup layout reads them.
     */
    public static int widthIndex = 2;
    public static int heightIndex = 3;
    public static int tileSize = 8;
    public static int fontHeight = 12;
    public static int rowHeight = 14;
    public static int colorIndexB = 16;
    /**
     * gaugeFrame, buttonWidth and arrowFrame are used here only as row indices into buttonRects,
     * picking the icons for stats 2, 4 and 3 in the item popup.
     */
    private static int gaugeFrame = 25;
    private static int buttonWidth = 24;
    private static int arrowFrame = 27;
    public static Image uiImage;
    public static int frameGap = 8;
    /**
     * boxHeight2, boxInset and colorLight serve as row indices into glyphRects: the first two pick
     * the icons for stats 0 and 1, colorLight the cost icon whose height also adds to the popup
     * height.
     */
    public static int boxHeight2 = 13;
    public static int boxInset = 14;
    public static int boxBorder2 = 15;
    public static int boxBottom = 17;
    public static int colorLight = 41;
    private static ColorImageLoader imageLoader;
  public static Image faceImage;
    public static boolean canSound;
    public boolean exitRequested;
    /**
     * Searched when a popup opens, to collect the units that cardDb matches to the item.
     */
    private ObjectList allItems2;
    public static GameData equipResult;
 public static GameData cardDb;
  /**
   * Rebuilt on every popup open, so units from a previous item never carry over.
   */
  private ObjectList equippedList;
    public UnitData hero;
    /**
     * initTitle resets this and lastMouseY to -1.
     */
    private int lastMenu = -1;
    private int lastMouseY = -1;
    public static MapView pathMap;
    public static TextLine textBox;
    public static StringUtils animRunner;
    /**
     * Screen id: run skips shop result handling for 37 to 41, and game over, sound and help all
     * return to 2.
     */
    public static int nextState = 0;
    /**
     * Runs from 0 to 100; drawTitleScreen reveals the title image in proportion and clears the
     * loading screen at 100.
     */
    private byte loadProgress;
    private boolean musicOn;
       /**
        * Marks a pending charge request; run handles it once the sender is ready, then clears it
        * so the result is shown only once.
        */
       private boolean dirty;
private SmsSender smsSender;
      private int chargeCode;
    private int animTick;
    private long lastActionTime;
    /**
     * Popup step, 0 to 3, advanced by drawItemPopup and reset by markActionTime.
     */
    private int popupStep;
    private int popupHeight;
    private int panelY;
    /**
     * Holds x, y pairs relative to the popup corner, two pairs per shown stat.
     */
    private int[] statOffsets;
public boolean showLoadingText;
    public int loadingTipId;
    /**
     * Keeps the loading tip from being laid out again on every frame; cleared when loading reaches
     * 100.
     */
    private boolean tipPrepared;
      private int tipHeight;
    private Image screenTitle;
    private Image comLogo;
    private Image titleButton;
    private Image titleArrow;
   private int introTick;
   private int introPhase;
   public int introFrame;
   /**
    * 1 shows the help list, 2 shows details of the selected entry.
    */
   private int helpPage;
   private Image buttonImage2;
    private boolean blinkedOnce;
    public Renderer battleContext;
    private int fadeSpeed;
    private int prevMouseState;
     private int mouseHold;
    private int[] equipStats;
    private boolean purchaseDone;
    private int chargeItem;
     /**
      * Real length of the last frame in ms, at least 80 unless the clock moves oddly.
      */
     private long lastFrameMillis;
private static String appUrl;
     // four bytes per chargeable item; the fourth holds how many times it was bought
     private static byte[] chargeData;

 /**
  * Exits only after running turns false, and then destroys the midlet from this thread.
  */
 public final void run()
    {
        // main loop: finishes a pending charge request, then repaints about every 80 ms
        while(running){
            Thread.yield();

             // States 39, 40 and 41 take the plain sent or not-sent branch below; 37 and 38 get no
             // charge handling at all.
             if (nextState != 39 && nextState != 40 && nextState != 37 && nextState != 38 && nextState != 41)
                    {
                        // Waiting for smsSender.ready keeps frames running while a send is in
                        // progress.
                        if (dirty && smsSender.ready)
                        {
                            clearKeys(0);
                        if(updateShopData(chargeCode))
                            {
                                // The reward is given only while the item's purchase count, the
                                // fourth byte of its record, is zero or less; for item 11 that
                                // byte is chargeData[47].
                                if (chargeData[(chargeItem << 2) + 3] <= 0)
                                {
                                // Items 0, 4 and 11 add 3000, 30000 and 10000 stock; item 11 also
                                // updates charge records 2, 3 and 1 and replaces the first menu
                                // label.
                                switch(chargeItem){
                                    case 0:
                                        battleContext.bonusActive=true;
                                        addStock(-1,3000,3);break;
                                    case 4:
                                        addStock(-1,30000,3);
                                        break;
                                    case 11:
                                        addStock(-1,10000,3);
                                        updateCharge(2);
                                        updateCharge(3);
                                        updateCharge(1);
                                        Settings.menuLabels[0]="\u8bfb\u53d6\u8fdb\u5ea6";break;
                                    default:
                                        break;
                                }
                                // Message 9 with the item number filled in confirms the purchase;
                                // message 10 below reports failure.
                                textBox.loadText("/script/word.txt", 9, Integer.toString(chargeItem));
                                purchaseDone = true;
                                }
                                else{
                                purchaseDone = false;
                                }
                            }
                            else{
                                textBox.loadText("/script/word.txt", 10);
                                purchaseDone=false;
                            }
                            // Lays the result text out within 295 by 215 pixels.
                            textBox.drawText(font, 1, 295, 215);
                            clipMode = 1;

                            dirty = false;
                        }
                    }
                     else if((nextState==39||nextState==40||nextState==41)&&dirty&&smsSender.ready){
                         clearKeys(0);
                        if(smsSender.sent)
                        showMessage("/script/word.txt",textBox,101, 300, 220);
                        else
                        showMessage("/script/word.txt",textBox,103, 300, 220);
                       dirty = false;
                    }
                    // The frame is timed from here: the yield loop holds each pass to at least 80
                    // ms, about 12 frames a second.
                    long startTime = System.currentTimeMillis();
                    if (delayTimer > 0) delayTimer--;
                    repaint();
                    // serviceRepaints blocks until the pending paint finishes, so drawing time
                    // counts inside the 80 ms frame.
                    serviceRepaints();

                    while(System.currentTimeMillis()-startTime<80L){
                        Thread.yield();
                    }
                      lastFrameMillis=System.currentTimeMillis()-startTime;
                        animTick++;
        }
        MainMidlet.mid.destroyApp(true);
    }

    /**
     * Starts the popup again at step 0 and stamps the time isTimeout measures from.
     */
    public final void markActionTime() {
        popupStep = 0;
        lastActionTime = System.currentTimeMillis();
    }
        /**
         * True once more than one second has passed: stamped at 5000 ms, it turns true from 6001
         * ms.
         */
        private boolean isTimeout() {
            if (System.currentTimeMillis() - lastActionTime > 1000L) {
                return true;
            }
            return false;
        }
        /**
         * One step per call: step 0 measures and prepares, step 1 only sets exitRequested, step 2
         * draws and returns without advancing, so it redraws on every later call until
         * markActionTime resets it. An itemId of -100 draws nothing. param2 with an id from 0 to
         * 122 picks the equipment layout from cardDb; anything else shows equipResult's text
         * description.
         */
        private void drawItemPopup(int itemId, int X, int Y, int param1, boolean param2)
        {
            if (itemId == -100) return;
	                switch (popupStep) {
	                    case 0:                 //装备物品选中时
	                        // panelY is fixed at step 0, so later calls draw at that y whatever Y
	                        // they pass.
	                        panelY = Y;
                        exitRequested = false;
	                        if(param2&& itemId>=0&&itemId<=122){
	                        if(faceImage==null)
	                        faceImage=Animation.loadImage("/face/face_mini");
	                        if(catImage2==null)
	                        catImage2=Animation.loadImage("/UI/ui_4");

	                                        equippedList=new ObjectList();

	                                    for(int i=0;i<allItems2.size();i++){
	                                    if(cardDb.matchesPlayer(itemId, (UnitData)allItems2.get(i)))
	                                        equippedList.add((UnitData)allItems2.get(i));
	                                        }

	                         if(itemId<0||itemId>122){
	                             System.out.print("Wrong ! i can't find sth. equipment with id :" + itemId);
	                             return;
	                         }
	                             equipStats  = cardDb.getRecord(itemId);
	                             // Base height is the face image height plus twice the cost icon
	                             // height plus a 14 pixel margin.
	                             popupHeight =faceImage.getHeight()+(glyphRects[colorLight][heightIndex]<<1)+14;
	                                // Reserves a font row for the range label drawn at the bottom
	                                // in step 2.
	                                if(cardDb.getRange(itemId)>1)
	                                    popupHeight=popupHeight+font.getHeight();
	                                // Counts nonzero stats: 3 or 4 add one icon row, 5 or more add
	                                // three; stats {2,0,5,1,0} give 3, so one row.
	                                int arrayLength=0;
	                                for(int k=0;k<equipStats.length;k++){
	                                if(equipStats[k]!=0) arrayLength++;}
	                                   if(arrayLength>2&&arrayLength<=4) popupHeight=popupHeight+glyphRects[colorLight][heightIndex];
	                                else if(arrayLength>4)  popupHeight=popupHeight+glyphRects[colorLight][heightIndex]*3;
	                        }
                        else{
			            // Text is laid out within 111 by 996 pixels, then the height becomes the
			            // measured text height plus 6.
			            popupHeight =1000;
			            String des = equipResult.getDescription(itemId);
	                       // This replaces the shared static textBox, so other screens that use
	                       // textBox afterwards see this description.
	                       textBox=new TextLine(font.getHeight());
	                            textBox.setCentered(false);
	                            textBox.setText(des);
	                         textBox.drawText(font, 1, 111, popupHeight-4);
	                              popupHeight=textBox.getHeight()+6;
                            }
	                        popupStep++;
	                        return;
	                    case 1:
	                        exitRequested = true;
	                        popupStep++;
	                        return;
	                    case 2:
                            exitRequested = true;
                            if(param2&&itemId>=0&&itemId<=122){
                            drawGrid(X, panelY, 115, popupHeight);
                            for(int i=0;i<equippedList.size();i++){
                            // Matched units' faces are placed a sixth of the face image width
                            // apart, starting 6 pixels in.
                            drawSlot(((UnitData)(equippedList.get(i))).unitId,2, X+6+i*faceImage.getWidth()/6, panelY+3,true);
                            }
                            screenGraphics.setColor(16762219);
                            // The divider line is clipped to the popup box, then the clip returns
                            // to the full 320 by 240 screen for the icons.
                            setClipRect(X, panelY, 115, popupHeight);
                            screenGraphics.drawLine(X+2, panelY+25, X+115-3,panelY+25);

                               screenGraphics.setClip(0,0,320,240);

                            Animation.drawImageRect(screenGraphics,uiImage, X+6,panelY+faceImage.getHeight()+8,glyphRects[colorLight]);
                           // Cost digits sit 7 pixels right of the cost icon, moved down to line
                           // up with its centre.
                           drawDigits(cardDb.getCost(itemId), screenGraphics, X+6+glyphRects[colorLight][widthIndex]+7,panelY+faceImage.getHeight()+8+(glyphRects[colorLight][heightIndex]-catImage2.getHeight()/2)/2, 0, 4);
                            // each shown stat takes two (x, y) pairs in statOffsets: icon, then value
                            int index1=0;
                            for(int i=0;i<equipStats.length;i++){
                                if(equipStats[i]==0) continue;
                                screenGraphics.setClip(0,0,320,240);
                            switch(i){
                            case 0:
                            Animation.drawImageRect(screenGraphics,uiImage, X+statOffsets[index1<<1],panelY+statOffsets[(index1<<1)+1],glyphRects[boxHeight2]);
                            drawSignedNumber(equipStats[i], X+statOffsets[(index1+1)<<1],panelY+statOffsets[((index1+1)<<1)+1],4);
                             break;
                            case 1:
                                Animation.drawImageRect(screenGraphics,uiImage,  X+statOffsets[index1<<1],panelY+statOffsets[(index1<<1)+1],glyphRects[boxInset]);
                                drawSignedNumber(equipStats[i], X+statOffsets[(index1+1)<<1],panelY+statOffsets[((index1+1)<<1)+1],4);
                                break;
                            case 2:
                                Animation.drawImageRect(screenGraphics,buttonImage,  X+statOffsets[index1<<1],panelY+statOffsets[(index1<<1)+1],buttonRects[gaugeFrame]);
                                drawSignedNumber(equipStats[i], X+statOffsets[(index1+1)<<1],panelY+statOffsets[((index1+1)<<1)+1],4);
                                break;
                            case 3:
                                Animation.drawImageRect(screenGraphics,buttonImage,  X+statOffsets[index1<<1],panelY+statOffsets[(index1<<1)+1],buttonRects[arrowFrame]);
                                drawSignedNumber(equipStats[i], X+statOffsets[(index1+1)<<1],panelY+statOffsets[((index1+1)<<1)+1],4);
                                break;
                            case 4:
                                Animation.drawImageRect(screenGraphics,buttonImage,  X+statOffsets[index1<<1],panelY+statOffsets[(index1<<1)+1],buttonRects[buttonWidth]);
                                drawSignedNumber(equipStats[i], X+statOffsets[(index1+1)<<1],panelY+statOffsets[((index1+1)<<1)+1],4);
                                break;
                            default:
                                break;
                            }
                            // Each shown stat uses four offset entries: the first at [0..3], the
                            // second at [4..7], since index1 << 1 becomes 4.
                            index1=index1+2;
                            }

                           if(cardDb.getRange(itemId)>1){
                            drawLabel(9597530,"二次行动", X+6,panelY+popupHeight-font.getHeight()-2);
                            }
                            return;
                            }
                            // Description layout: a frame and the wrapped text, 2 pixels inside.
                            drawGrid(X, panelY, 115, popupHeight);
                            textBox.setCentered(false);

                            drawClipped(textBox, 1,  X+2, panelY+2, 1, 9597530);
	                        return;
	                    case 3:
	                        popupStep = 0;
	                        break;
	                    default:
	                        break;
	                }
	            }
 /**
  * Without a tip, the first call loads the title image and builds frameImage from the same file;
  * with a tip, it lays the tip out once and centres it. Both cases free their state when
  * loadProgress reaches 100, and every call runs System.gc.
  */
 private void drawTitleScreen() {
     if(!showLoadingText){
              if(background==null){
               background=Animation.loadImage("/title_240x320");
                  // The loader keeps one colour from the title file to make the frame image and is
                  // then dropped.
                  imageLoader = new ColorImageLoader("/title_240x320.png", (byte)1);
                  imageLoader.keepColors(new int[] {16711422}, 0);
                  frameImage = imageLoader.toImage();
                  imageLoader = null;
              }
        fillRectClip(0,0,320,240,0);
        screenGraphics.setClip(0,0,320,240);
        // The frame is centred, then the top loadProgress percent of the title is drawn, e.g. 120
        // of 240 rows at 50.
        Animation.drawImage(screenGraphics, frameImage, (320-frameImage.getWidth())/2, (240-frameImage.getHeight())/2);
        // the title is revealed from the top as loading progresses (0..100)
        Animation.drawImageRegion(screenGraphics, background, 0, 0, background.getWidth(), background.getHeight()*loadProgress/100, (320-background.getWidth())/2, (240-background.getHeight())/2, 0);
        } else {
                    if(!tipPrepared){
                            tipPrepared=true;
                                // Tip message group 7, numbered by loadingTipId, wrapped to 310
                                // pixels.
                                textBox.loadText("/script/word.txt",7,Integer.toString(loadingTipId));
                                textBox.drawText(font, 4, 310, 240);
                                textBox.setCentered(false);
                                tipHeight=textBox.getHeight();
                                }
                              fillRectClip(0,0,320,240,0);
                    // Centred vertically using the height measured when the tip was laid out.
                    drawClipped(textBox, 1,  0, (240-tipHeight)/2, 4, 16777215);
}
	            // Both images are dropped here, so the next title screen loads them again.
	            if(loadProgress>=100){
	             screenGraphics.setClip(0,0,320,240);
	             screenGraphics.fillRect(0, 0, 320, 240);
	             background=null;
	             frameImage=null;
	             showLoadingText=false;
	             tipPrepared=false;
	             }
	            System.gc();
	        }
         /**
          * Loads the title images, starts the first music track and resets the menu, intro and
          * mouse tracking.
          */
         private void initTitle()
	        {
	            comLogo=Animation.loadImage("/com_logo");
	            screenTitle=Animation.loadImage("/screen_title");
	            titleButton = Animation.loadImage("/title_button");
	            titleArrow = Animation.loadImage("/title_arrow");
	            lastPos = 0;
	            introPhase = 0;
	            introTick = 0;
	            playMidi(Settings.musicPaths[0]);
                updateMusic();
	            lastMenu = -1;
	            lastMouseY = -1;
   	            fadeSpeed = 5;
       	            mouseHold = 0;
	            prevMouseState = 0;
	        }
/**
 * Frame 1 places the hero sprite at the screen centre and returns; frames 2 to 29 alternate
 * sequences 1 and 0; frame 30 switches to sequence 12; the caption follows; after frame 45 control
 * goes to state 2 and the title is set up.
 */
private void drawGameOver(){
    introFrame++;
    fillRectClip(0,0,320,240,0);
    if(introFrame==1){
        hero.setPosition(160,120);
        hero.createUnitSprite(2);
        hero.sprite.setMode((byte)3);
        hero.sprite.setSequence(0,(byte)3);
        playMidi("---");
        updateMusic();
        return;
    }
    if(introFrame<30){
        hero.sprite.setSequence(introFrame % 2%4,(byte)3);
    }
    if(introFrame==30){
        hero.sprite.setMode((byte)3);
        hero.sprite.setSequence(12,(byte)3);
    }
    // Draws min(4, (introFrame - 15) / 4) characters; at frame 31, where this branch starts, that
    // is already 4, so the whole caption shows from its first frame.
    if(introFrame>30){
        // the caption appears one character at a time
        for(int i=0;i<((introFrame-15)/4>4?4:(introFrame-15)/4);i++){
            switch(i){
                case 0:drawOutlinedText("\u6e38",120+i*20,160,68,3575733,16777215);break;
                case 1:drawOutlinedText("\u620f",120+i*20,160,68,3575733,16777215);break;
                case 2:drawOutlinedText("\u5931",120+i*20,160,68,3575733,16777215);break;
                case 3:drawOutlinedText("\u8d25",120+i*20,160,68,3575733,16777215);break;
                default:break;
            }
        }
    }

    hero.sprite.draw(screenGraphics, 160,120);
    animRunner.updateTextBox();
    // Leaving after frame 45 keeps this screen up about 3.7 seconds at 80 ms per frame.
    if(introFrame>45){ nextState=2;initTitle();}
}
/**
 * One key toggles musicOn and applies it through updateMusic; another returns to state 2.
 */
private void drawSoundMenu() {
             resetClip();
		drawWindow(screenGraphics,0,0,320,240, 42683, 42683, 42683);
                drawWindow(screenGraphics,4,4,312,232, 16777215, 16777215, 16777215);
                // The box is ten glyph widths wide and one and a half font rows tall; its right
                // half holds the on or off value.
                int W=font.stringWidth("\u6e38")*10;
                int H=3*font.getHeight()/2;
                drawWindow(screenGraphics,(320-W)/2,(240-H)/2-15,W,H, 16777215, 42683, 42683);
                drawWindow(screenGraphics,(320-W)/2+W/2,(240-H)/2-11,W/2-8,H-8, 11071991, 11071991, 11071991);
                drawOutlinedText("\u6e38\u620f\u97f3\u4e50",(320-W)/2+6,(240-H)/2-11,20,3453643, 16777215);
                drawOutlinedText(musicOn?"\u5df2\u6253\u5f00":"\u5df2\u5173\u95ed",(320-W)/2+6+W/2,(240-H)/2-11,20,3453643, 16777215);
                drawLeftSoftKey(screenGraphics,10,215);
                drawRightSoftKey(screenGraphics,295,215);
		if(isKeyPressed(135200)){
                musicOn=!musicOn;
                updateMusic();
                return;
		}
		if(isKeyPressed(262144)){
		nextState=2;
		}
	}
              /**
               * Page 1 moves a highlight over three images with wraparound and opens page 2 on
               * selection; page 2 shows that entry's text and can open a link or cycle to the next
               * entry.
               */
              private void updateHelpMenu()
	        {
	            screenGraphics.setClip(0, 0, 320, 240);
	            screenGraphics.fillRect(0, 0, 320, 240);
                if(helpPage==1){
	            screenGraphics.setClip(0,0,320,240);
	            screenGraphics.drawImage(borderImage, 160, 5, 17);
	            screenGraphics.drawImage(lunaImage, 160, 5+borderImage.getHeight()+5, 17);
                          screenGraphics.drawImage(csImage, 160, 5+((borderImage.getHeight()+5)<<1), 17);
                          drawLeftSoftKey(screenGraphics, 5, 225);
                          drawRightSoftKey(screenGraphics,305,225);
	            // The highlight's y follows the selection: 5 plus (image height + 5) times
	            // lastDirection, minus 5.
	            drawFrame(45,5+(borderImage.getHeight()+5)*lastDirection-5,borderImage.getWidth()+10,borderImage.getHeight()+10, 7471101, 5);
	                if(isKeyPressed(1028)) {
	            		lastDirection--;
	            		// Wraps around: moving up from 0 goes to 2, and down from 2 goes to 0.
	            		if (lastDirection < 0) lastDirection=2;
	            	return; }
	            	if(isKeyPressed(16640)) {
	            		lastDirection++;
	            		if (lastDirection > 2) lastDirection=0;
	            		return; }
	                // Leaving drops the three images and resets the selection.
	                if(isKeyPressed(262144)) {
	                    nextState=2;
	                     csImage=null;
	                      lunaImage=null;
	                      borderImage=null;
                            lastDirection=0;
	                    return; }

	            	if (isKeyPressed(135200)) {
	            		// Loads message group 8 at 102 plus the selection, e.g. 103 for the second
	            		// entry.
	            		textBox.loadText("/script/word.txt",8,Integer.toString(102+lastDirection));
	            		textBox.drawText(font,1,310,160);
                            textBox.setCentered(false);
	            		helpPage++;
	            		return;
	            	}
         }
                else if(helpPage==2){
                    screenGraphics.setClip(0,0,320,240);
                // Entry 2 shows a fixed string instead of textBox text.
                switch(lastDirection){
                    case 0:
                         screenGraphics.drawImage(borderImage, 160,8, 17);
                         drawClipped(textBox, 1, 5, 75, 1, 16777215);
                        break;
                    case 1:
                         screenGraphics.drawImage(lunaImage,160, 8, 17);
                  drawClipped(textBox, 1, 5, 75, 1, 16777215);
                        break;
                    case 2:
                         screenGraphics.drawImage(csImage,160, 8, 17);
                          screenGraphics.setClip(0,0,320,240);
                         screenGraphics.setColor(16777215);
                         screenGraphics.drawString("\u6b64\u6e38\u620f\u4e0d\u652f\u6301\u8fd9\u6b3e\u624b\u673a",160,75,17);
                        break;
                    default:
                        break;
                        }
                drawOutlinedText("\u514d\u8d39\u4e0b\u8f7d",2/*left margin*/,238,36,16777215, 7471101);
                drawOutlinedText("\u8fd4\u56de",318/*right margin*/,238,40,16777215, 7471101);
                drawOutlinedText("\u4e0b\u4e00\u9875",160/*center*/,238,33,16777215, 7471101);
                                   if(isKeyPressed(262144)) {
	            	                           helpPage=1;  return;
	            	}
                            // Entries 0 and 1 read the Tj1Url or Tj2Url app property and hand it
                            // to platformRequest; entry 2 does nothing; errors are printed and
                            // ignored.
                            if(isKeyPressed(131072)){
                                if(lastDirection==0) appUrl=MainMidlet.mid.getAppProperty("Tj1Url");
                               else if(lastDirection==1)   appUrl=MainMidlet.mid.getAppProperty("Tj2Url");
                               else if(lastDirection==2) return;
                                   try{
                                    MainMidlet.mid.platformRequest(appUrl);
                                    return;
                                } catch(Exception ex){ex.printStackTrace();
                                    return;}
                            }
                              // Cycles the selection 0 to 1 to 2 to 0 and reloads its text,
                              // staying on page 2.
                              if(isKeyPressed(4128)) {
	            		switch(lastDirection){
                                case 0:lastDirection=1;break;
                                case 1:lastDirection=2;break;
                                case 2:lastDirection=0;break;
                                default:break;
                                }
                                textBox.loadText("/script/word.txt",8,Integer.toString(102+lastDirection));
	            		textBox.drawText(font,1,310,160);
                                textBox.setCentered(false);
	            		}

                }
               }


    /**
     * Both soft keys load the shared button image lazily; the left key uses its 17 by 14 region at
     * x 0, the right the 12 by 14 region at x 18.
     */
    private void drawLeftSoftKey(Graphics g, int x, int y)
	        {
	            if(buttonImage2 == null)
	                buttonImage2 = Animation.loadImage("/title_button2");
	            screenGraphics.setClip(0, 0, 320, 240);
	            Animation.drawImageRegion(g, buttonImage2, 0, 0, 17, 14, x, y, 0);
	      }
           private void drawRightSoftKey(Graphics g, int x, int y)
	        {
	            if(buttonImage2 == null)
	                buttonImage2 = Animation.loadImage("/title_button2");
                      screenGraphics.setClip(0, 0, 320, 240);
	                Animation.drawImageRegion(g, buttonImage2, 18, 0, 12, 14, x, y, 0);
	        }
        /**
         * A speed of 0 ends the move at once. With no path, an actor already on the target tile
         * centre is done; otherwise a path is planned and its last entry becomes the first
         * waypoint, and that call moves nothing. Each later call moves up to speed pixels per axis
         * or advances to the next waypoint.
         */
        public static void moveActorTowards(UnitData from, int sx, int sy, int speed)
        {
            if(speed == 0)
            {
                from.moveDone = 1;
                return;
            }
            if(from.path == null)
            {
                // sy goes to tileCenterX and sx to tileCenterY, in the same order as computePath
                // gets them, so callers must pass them that way.
                if(from.posX == MapView.tileCenterX(sy) && from.posY == MapView.tileCenterY(sx))
                {
                    from.moveDone = 1;
                    return;
                }
                pathMap.computePath(from, sy, sx, 16);
                // If no path is found, moveDone stays unset and the next call plans again.
                if(from.path == null)
                return;
                if(from.path.size() == 0)
                return;
                from.waypoint = (int[])from.path.get(from.path.size() - 1);
                from.waypointX = MapView.tileCenterX(from.waypoint[0]);
                from.waypointY = MapView.tileCenterY(from.waypoint[1]);
                return;
            }
                // Arrival needs exact equality, so speed must divide the pixel gaps: with speed 4,
                // a 16 pixel gap closes in four calls.
                if(from.posX == from.waypointX && from.posY == from.waypointY)
                {
                    if(from.path != null && from.path.size() > 0)
                        from.path.removeAt(from.path.size() - 1);
                    if(from.path != null && from.path.size() > 0)
                    {
                        from.waypoint = (int[])from.path.get(from.path.size() - 1);
                        from.waypointX = MapView.tileCenterX(from.waypoint[0]);
                        from.waypointY = MapView.tileCenterY(from.waypoint[1]);
                        return;
                    }
                        from.moveDone = 1;
                        from.path = null;
                        return;
                }
                if(from.posX == from.waypointX && from.posY != from.waypointY)
                {
                                 // Direction codes: 0 is +y, 3 is -y, 2 is +x, 1 is -x, as
                                 // chooseDirection and faceHero also use them.
                                 from.setAnimState(1);
                                 if(from.posY < from.waypointY)
                                {
                                  from.posY+= speed;
                                  from.direction=0;
                                  return;
                                }
                                  from.posY-= speed;
                                  from.direction=3;
                                  return;
                }
                if(from.posX != from.waypointX && from.posY == from.waypointY)
                {
                                   from.setAnimState(1);
                                  if(from.posX < from.waypointX)
                                  {
                                        from.posX += speed;
                                        from.direction=2;
                                        return;
                                  }
                                     from.posX -= speed;
                                     from.direction=1;
                                     return;
                }
                if(from.posX != from.waypointX && from.posY != from.waypointY)
                {
                                      // Diagonal steps move both axes; direction ends as the
                                      // vertical one.
                                      from.setAnimState(1);
                                       if(from.posX < from.waypointX){from.posX += speed;from.direction=2;}
                                       else{ from.posX -= speed;from.direction=1;}
                                       if(from.posY< from.waypointY){from.posY+=speed;from.direction=0;return;}
                                       from.posY -= speed;from.direction=3;
                }
        }
	  /**
	   * Faces along the longer axis; ties go vertical, so (0,0) to (10,10) gives direction 0.
	   */
	  public static void chooseDirection(UnitData u)
        {
            if(Math.abs(u.destY - u.startY) < Math.abs(u.destX - u.startX))
            {
                u.direction = u.destX > u.startX ? 2 : 1;
            } else
            {
                u.direction = u.destY > u.startY ? 0 : 3;
            }
            u.setAnimState(1);
        }
  /**
   * Within 16 pixels of the hero horizontally the unit faces up or down, otherwise left or right.
   */
  public final void faceHero(UnitData unit)
        {
            unit.animState = 12;
            if(Math.abs(hero.posX - unit.posX) < 16)
            {
                unit.direction = hero.posY < unit.posY ? 3 : 0;
                return;
            }
                unit.direction = hero.posX < unit.posX ? 1 : 2;
        }
       /**
        * moveTime is the approximate distance divided by speed, rounded down, e.g. 100 at speed 8
        * gives 12; speed must not be 0. Only pathIndex 0 picks a facing direction.
        */
       public static void startMove(UnitData unit, int tx, int ty, int speed, int amount, int pathIndex)
        {
            unit.startX = unit.posX;
            unit.startY = unit.posY;
            unit.destX = tx;
            unit.destY = ty;
            unit.moveElapsed = 0;
            unit.moveTime = Utils.approxDistance(unit.startX, unit.startY, unit.destX, unit.destY) / speed;
            unit.moveMode = pathIndex;
            if(pathIndex == 0)
            chooseDirection(unit);
        }

}

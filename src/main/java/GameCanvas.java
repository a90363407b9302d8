/*
 * Draws the game's screens on a fixed 128x128 MIDP canvas and turns key events into a shared
 * boolean array that the application polls. paint chooses what to draw from app.state. It gives
 * the BoardRenderer the current Graphics before using it for the board and mirrored blits. It
 * sends all text through drawText, which cuts 4x8 glyphs from a font sheet, or drawWrappedText,
 * which word-wraps and scrolls longer strings. Strings come from a binary table that loadStrings
 * must fill before getString is used. A state change seen by paint resets animFrame, scrollOffset
 * and several app counters, and the focus callbacks clear keys and redraw synchronously.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

//Must be MIDP compliant

public class GameCanvas extends Canvas {

    /**
     * Application whose public fields (state, menuCursor, scores, counters) decide what paint
     * draws; paint and the key handlers also write to some of them.
     */
    private RotateItApp app;
    /**
     * Receives the current Graphics at the start of paint, before any of its drawing calls, then
     * draws the board and mirrored images.
     */
    private BoardRenderer layer ;
    /**
     * Indexed by MIDP game action codes plus slots 11 to 14 assigned in setKeyState; keyPressed
     * sets entries, keyReleased clears them, and the application reads them.
     */
    public boolean keyStates[];
    /**
     * Per-screen frame counter that paint zeroes whenever app.state changes; the logo animation,
     * the high-score blink and the pane input delay each count it differently.
     */
    public static int animFrame = 0;
    
    public Image logo;
    public Image icons[];
    public Image panels[];
    public Image accentDark;
    public Image accentLight;
    public Image frame;
    public Image panelBottom;
    public Image fontLight;
    public Image fontDark;
    public Image scrollArrow;
    public Image titleImage;

    public int lastKey = -100;
    //String data
    public short stringCount = 0;
    /**
     * Holds the string file without its 3-byte header: first a table of 2-byte big-endian offsets,
     * one per string, then the length-prefixed string bytes.
     */
    public byte[] stringData;
    /**
     * First visible wrapped line; drawWrappedText clamps it to the text and paint resets it to 0
     * on every state change.
     */
    public int scrollOffset = 0;       
    /**
     * Vertical spacing in pixels between text rows, equal to the glyph height used by drawText.
     */
    public int lineHeight = 8;
    
    /**
     * drawText only tests whether a color is 0: 0 selects fontLight and a region 40 px further
     * down the sheet, any other value selects fontDark, so these values pick a sheet rather than
     * being passed to setColor.
     */
    public int highlightColor = 0xffffff;
    public int normalColor = 0x0;
    
    public char accentChars[] = {'ä','ü','ö','ß','é','î','ê','ì','è','à','û','ù','ô','ï','ç','â','ò','¿','¡','í','á','ó'};
    /**
     * Last state seen by paint, compared each frame to detect a state change.
     */
    public int lastAppState = 0;
    /**
     * Static soft key captions drawn at y=118 at the end of each paint; the tutorial branch draws
     * them itself before returning early.
     */
    public static String leftLabel = "";
    public static String rightLabel = "";
    public static int pendingValue = 0;

    //============================
    //Main constructor that takes reference to main application class
    //============================
    public GameCanvas(RotateItApp appRef, BoardRenderer layerRef) {
        // Requests full-screen mode; layout still uses the fixed 128x128 reported by getWidth and
        // getHeight.
        setFullScreenMode(true);
        app = appRef;
        layer = layerRef;
        //capacity = 16
        keyStates = new boolean[16];
    }

    //============================
    //Gets run time string
    //============================
    public String getString(int index) {
        // Resolves an index through the offset table. For example, offset bytes 0x00,0x13 give
        // 19-3=16; if stringData[16..17] are 0x00,0x05, the string is the 5 bytes from index 18,
        // decoded with the platform default encoding. loadStrings must have run first.
        int chainIndex;
        
        // Index 53 is swapped for 65 when difficulty is 4, so the tutorial step for state 48,
        // which asks for string 53, gets the other text without checking difficulty itself.
        if((index==53)&&(app.difficulty==4)){
            index=65;
        }
            
        // Indices past the table return a visible placeholder such as "?70" instead of reading
        // past the offsets.
        if (index >= stringCount) {
            return "?" + index;
        }

        //Offsets in the table are counted from the start of the file, which has a 3 byte header
        chainIndex = (((stringData[2*index] & 0xff) << 8) + (stringData[2*index + 1] & 0xff)) - 3; 
        int size;
        // Each string is preceded by its own 2-byte big-endian byte count.
        size = ((stringData[chainIndex] & 0xff) << 8) + (stringData[chainIndex + 1] & 0xff);
        return new String(stringData, chainIndex + 2, size);
    }

    //============================
    //Load a binary string data file
    //============================
    public void loadStrings(String fileName) {
        // Reads the 3-byte header first: a 2-byte big-endian length of the rest, then a 1-byte
        // count, so at most 255 strings. The body offsets include those 3 bytes, which getString
        // subtracts. Any exception, such as a missing resource, is swallowed; if it happens before
        // the count is read, stringCount stays 0 and getString returns the placeholder for every
        // index.
        try {
            //open the stream for reading
            DataInputStream stream = new DataInputStream(getClass().getResourceAsStream(fileName));
            //get the length from the first two bytes and init the byte array
            int length = ((stream.read() & 0xff) << 8) + (stream.read() & 0xff);

            // readFully below blocks until exactly length bytes have been read, or throws if the
            // stream ends first.
            stringData = new byte[length];
            //get the string count
            stringCount = (short) stream.read();
            
            //read the whole enchilada
            stream.readFully(stringData);
            stream.close();
            
        } catch (Exception e) {
        }
    }

    //============================
    //Draw the help txt
    //============================    
    public void drawWrappedText(Graphics g, String txt, int width, int lines, int y) {
        
        int j;
        int charIndex = 0;
        int lineNumber = -1;
        int lineLength = 0;
        int spaceSize =4;
        char charArray[] = txt.toCharArray();
        int txtLen = txt.length();
        // Two rows are taken off the requested count, and the draw loop covers
        // scrollOffset..scrollOffset+lines, so a request of 13 shows 12 rows and scrolling starts
        // once lineNumber exceeds 11.
        lines-=2;
        
        // sizeArray[k] holds the index of the character that ends line k-1 (a space, a '^' or
        // txtLen), so line k is txt.substring(sizeArray[k]+1, sizeArray[k+1]); its size is
        // estimated from text length over width plus 50 spare entries.
        int sizeArray[] = new int[(7*txtLen/width)+50];
        int widthArray[] = new int[sizeArray.length-1];
        
        sizeArray[0]=-1;
        
        //Word wrap algorithm
        for(charIndex = 0; charIndex<txtLen; charIndex++){
                       
                // Each visible character adds 4 px, matching drawText's glyph width, while spaces
                // and '^' end the current word.
                if((charArray[charIndex] != ' ')&&(charArray[charIndex] != '^')){
                    lineLength+=spaceSize;
                }
                
                //If it's time to wrap
                if((charIndex==txtLen-1)||
                   (charArray[charIndex]==' ')
                   ||(charArray[charIndex]=='^')
                ){
                    if(lineNumber==-1){//first iteration
                        lineNumber++;
                        widthArray[lineNumber] += lineLength;                        
                    }else if( (widthArray[lineNumber]+lineLength+spaceSize) <= width){//fits on line regardless
                        widthArray[lineNumber] += spaceSize+3;
                        widthArray[lineNumber] += lineLength;
                    }else{//wrap
                        lineNumber++;
                        widthArray[lineNumber] += lineLength;
                    }
                    // The break is recorded at the space or '^', which the next line's +1 skips;
                    // for the last character the end is txtLen, so the final glyph is kept.
                    sizeArray[lineNumber+1] = charIndex==txtLen-1? charIndex+1 : charIndex;
                    lineLength=0;
                                        
                //Force newline
                    if(charArray[charIndex]=='^'){
                        // Only the copy is changed; substrings are cut from txt, where the '^'
                        // sits on a break index and is skipped. Incrementing lineNumber makes the
                        // next word start a new line that begins at the break just recorded, and
                        // consecutive '^' produce empty lines.
                        charArray[charIndex]=' ';
                        lineNumber++;                    
                    }
                }
        }
        
        txtLen = 0;

        StringBuffer sb = new StringBuffer(txtLen);
	// lineNumber is now the index of the last line; scrollOffset is clamped to
	// 0..lineNumber-lines, and text that fits keeps it at 0, so scrolling past either end has no
	// effect.
	if (scrollOffset<0) scrollOffset=0;
        
        if(lineNumber > lines){
          if(scrollOffset >= lineNumber - lines){
            scrollOffset = lineNumber -lines;
          }
        }else{
            scrollOffset = 0;
        }
    
        // Scroll arrows are skipped in states -13, -16 and above 29. The top arrow appears when
        // rows are hidden above, and the bottom one, mirrored vertically, when rows remain below.
        if((app.state != -13) 
          &&(app.state != -16)
          &&(app.state <= 29)
          ){
          
          // Sends the current offset to the application's log on every draw.
          app.logMessage(scrollOffset+"\t" );
          
          if(scrollOffset>0){//Top arrow
            g.setClip(0,0,getWidth(), getHeight());
            g.drawImage(scrollArrow,(getWidth())/2 -7,(getHeight()-60),Graphics.TOP|Graphics.LEFT);
          }
          if (scrollOffset<(lineNumber -lines)){//bottom arrow
              layer.drawVerticalMirror(scrollArrow, (getWidth())/2 -7, getHeight()-8);             
          }
        }    

        // Rows outside 0..lineNumber are skipped, so a short text leaves the remaining rows blank.
        for(j=scrollOffset; j<=scrollOffset+lines;j++){
            
            if((j<lineNumber+1)&&(j>-1)){
                
            //Initialize line length and string buffer
                sb.setLength(0);
                sb.insert(0, txt.substring(sizeArray[j]+1, sizeArray[j+1]));
                int color=normalColor;
                
                if(sb.length()>0){
                    //First character is special
                    
                    if(sb.charAt(0)=='~'){
                        // The '~' marker is removed from the drawn text and the row uses
                        // highlightColor.
                        sb=sb.deleteCharAt(0);
                        color = highlightColor;
                    }

                    // Tutorial rows marked with '`' get a sprite in states 47..55. Its frame comes
                    // from app.menuCursor, which paint increments each frame in those states, so
                    // >>1 advances the frame every two paints and &3, %3, &1 or %8 loops it. State
                    // 49 (case 2) draws no sprite.
                    if((sb.charAt(0)=='`') && (app.state >= 47) && (app.state <= 47+8)) {//Special character signal - draws tutorial animation

                        sb=sb.deleteCharAt(0);
                        //Draws small tutorial animation
                        switch(app.state-47){
                            case 0:
                                // Sprites sit 7 px left of x = originX<<2 and 5 px below the top
                                // of their row.
                                app.drawSprite((app.originX<<2)-7, 5+y+(j-scrollOffset)*lineHeight,4,((app.menuCursor>>1)&3));
                            break;
                            
                            case 1:
                                app.drawSprite((app.originX<<2)-7, 5+y+(j-scrollOffset)*lineHeight,5,(app.menuCursor>>1)%8);                            
                            break;
                            
                            case 3:
                                app.drawSprite((app.originX<<2)-7, 5+y+(j-scrollOffset)*lineHeight,4,4+((app.menuCursor>>1)&3));
                            break;
                            
                            case 4:
                                app.drawSprite((app.originX<<2)-7, 5+y+(j-scrollOffset)*lineHeight,5,8+((app.menuCursor>>1)&1));
                            break;
                            
                            case 5:
                                app.drawSprite((app.originX<<2)-7, 5+y+(j-scrollOffset)*lineHeight,4,8+((app.menuCursor>>1)%3));
                            break;     
                            
                            case 6:
                                app.drawSprite((app.originX<<2)-7, 5+y+(j-scrollOffset)*lineHeight,7,((app.menuCursor>>1)%3));
                            break;
            
                            case 7:
                                // State 54 places its sprite 18 px right of originX<<2 instead of
                                // 7 px left.
                                app.drawSprite(((app.originX)<<2)+18, 5+y+(j-scrollOffset)*lineHeight, 3,(app.menuCursor>>1)%8);
                            break;
            
                            case 8:
                                app.drawSprite((app.originX<<2)-7, 5+y+(j-scrollOffset)*lineHeight,6,(app.menuCursor>>1)%8);
                            break;    
                        }
                    }
                }                            
                
                // Rows are centered on x=64 (getWidth()>>1) by default; state 32 uses TOP|LEFT,
                // for which drawText starts at x=5.
                int justifyMode=Graphics.TOP|Graphics.HCENTER;
                int indentOffset = lineHeight;
                int startX = getWidth()>>1;

                if(app.state == 32){
                    justifyMode = Graphics.TOP|Graphics.LEFT;
                    startX = 30;
                }
                
                if((app.state >= 47)&&(app.state <= 47+8)){//Indent text after a sprite
                    startX+=3;
                }
                
                // Visible row k is drawn at y + k*lineHeight + 10, 5 px below where its sprite
                // starts.
                drawText(g, sb.toString(), startX, y+(j-scrollOffset)*indentOffset+10, justifyMode, color);
            }
        }
    }
    
    //============================
    //Draw text at a given location
    //============================   
    public void drawText(Graphics g, String string, int originX, int originY, int justifyMode, int color){
		
        // Draws each character as a 4x8 glyph from a 13-column font sheet. For each glyph the clip
        // is set to its cell, and the whole sheet is drawn offset so that the cell for code c, at
        // column (c-32)%13 and row (c-32)/13, lands inside it. Example: 'A' (65) gives 33, column
        // 7 and row 2, so the sheet is drawn 28 px left and 16 px up, plus 40 px more for color 0.
        int letterW = 4;
        int letterH = 8;

        // Color 0 reads its glyphs from 40 px, five rows, further down the sheet.
        int sheetTop = color==0? 40 : 0;
        int adjustment = 0;
        int length = string.length();     

        // TOP|RIGHT and TOP|LEFT ignore the x passed in: right-aligned text ends at x=126 and
        // left-aligned text starts at x=5. Other anchors, such as the clock's
        // BOTTOM|VCENTER|HCENTER, match none of these cases and start at originX unchanged.
        if(justifyMode == (Graphics.TOP|Graphics.RIGHT)) 
        {
            originX=126-(length*letterW);
        }else if(justifyMode == (Graphics.TOP|Graphics.LEFT))
        {
            originX = 5;
        }else if(justifyMode == (Graphics.TOP|Graphics.HCENTER))
        {
            // HCENTER subtracts half the pixel width: 6 characters move 12 px left, and 5
            // characters move 2*4+2=10 px left.
            if((length % 2)==0){
                originX -= (length/2)*letterW;
            }else{
                originX -= (length/2)*letterW + (letterW/2);
            }
        }

        char stringArray[] = string.toCharArray();
        int charIndex;
        char c;
        
        for( charIndex = 0; charIndex < length; charIndex ++) {
            c = stringArray[charIndex];
            
            // Only ASCII is upper-cased, so the listed non-ASCII characters keep the codes they
            // are compared with and are moved to spare cells of the sheet before the lookup.
            if(c < 128) stringArray[charIndex] = Character.toUpperCase(c);
            int convertedIndex = (int) stringArray[charIndex];
            // Codes 32 and below draw nothing but still take up a cell, since x is computed from
            // charIndex.
            if(convertedIndex > 32){
                if(convertedIndex == 64){ //@
                    convertedIndex=35;
                }else if(convertedIndex == 241){//ñ
                    convertedIndex=34;
                }else if((convertedIndex == 252)||(convertedIndex == 220)){//ü, Ü
                    convertedIndex=38;
                }else if(convertedIndex == 228){//ä
                    convertedIndex=60;
                }else if(convertedIndex == 191){//¿
                    convertedIndex=59;
                }else if(convertedIndex== 161){//¡
                    convertedIndex=64;
                }else if(convertedIndex== 224){//à
                    convertedIndex=37;
                }else if(convertedIndex == 225){ //á
                    convertedIndex=91;
                }else if(convertedIndex == 232){//è
                    convertedIndex=42;
                }else if(convertedIndex == 233){ //é
                    convertedIndex=94;
                }else if(convertedIndex == 242){ //ò
                    convertedIndex=43;
                }else if(convertedIndex == 246){ //ö
                    convertedIndex=62;
                }else if(convertedIndex == 223){ //ß
                    convertedIndex=36;
                }else if(convertedIndex == 234){ //ê
                    convertedIndex=95;
                }else if(convertedIndex== 238){ //î
                    convertedIndex=96;
                }else if(convertedIndex== 244){ //ô
                    convertedIndex=93;
                }else if(convertedIndex== 250){ //ú 
                    convertedIndex=92;
                }else if(convertedIndex== 237){ //í
                    convertedIndex=61;
                }else if(convertedIndex== 243){ //ó
                    convertedIndex=32;
                }
                

                // The clip limits drawing to this glyph's 4x8 cell, which lets the whole sheet be
                // drawn for every character.
                g.setClip(originX + charIndex*letterW+adjustment, originY, letterW, letterH);
                
                // Code 231 has no remapping above, so it keeps its value and is drawn from a
                // separate image 2 px lower; as with the main font, color 0 uses the light image.
                if(convertedIndex == 231){  //ç is drawn from its own image
                    g.setClip(originX + charIndex*letterW+adjustment, originY+2, letterW, letterH);        
                    if(color==0){
                        g.drawImage(accentLight, originX + charIndex*letterW+adjustment, originY+2, Graphics.TOP|Graphics.LEFT);
                    }else{
                        g.drawImage(accentDark, originX + charIndex*letterW, originY+2, Graphics.TOP|Graphics.LEFT);
                    }
                }else{
                    if(color==0){
                        g.drawImage(fontLight, originX + charIndex*letterW- ((convertedIndex-32)%13)*letterW, originY-sheetTop-((convertedIndex-32)/13)*letterH, Graphics.TOP|Graphics.LEFT);
                    }else{
                        g.drawImage(fontDark, originX + charIndex*letterW- ((convertedIndex-32)%13)*letterW, originY-sheetTop-((convertedIndex-32)/13)*letterH, Graphics.TOP|Graphics.LEFT);
                    }
                }    
            }
        }
        
        // Restores the full 128x128 clip so later drawing is not cut to the last glyph's cell.
        g.setClip(0,0,getWidth(), getHeight());
    }
    
    //============================
    //Lose focus Event Dispatcher
    //============================
    public void hideNotify(){
        
        // On losing focus, clears held keys so none stay pressed and moves a running game (state
        // 29) to state 31. In any other state it stops and frees the player, ignoring errors; in
        // state 29 the player is left untouched.
        app.clearKeys();

        if(app.state == 29){ //Pause a running game
            app.state=31;
        }else if(app.player!=null){
            try{
                app.player.stop();
                app.player.deallocate();
            }catch(Exception e){

            }
        }
        
        if((app.state==31)||((app.state>=41) && (app.state<=77))){
            // States 31 and 41..77 draw panes over the board, so the board is redrawn through
            // layer before the repaint.
            layer.paint(app.offsetX,app.offsetY);//Force draw board
        }
        
        // serviceRepaints blocks until the queued paint has run, so the screen is current before
        // the callback returns.
        repaint();
        serviceRepaints();
    }

    //============================
    //Regain focus Event Dispatcher
    //============================
    public void showNotify(){
        // Mirrors hideNotify without touching the player: keys are cleared, a state-29 game
        // switches to 31, and the board and screen are redrawn synchronously.
        app.clearKeys();
        if(app.state == 29){
            app.state = 31;
        }
        
        if((app.state==31)||((app.state>=41) && (app.state<=77))){
            layer.paint(app.offsetX,app.offsetY);//Force draw board
        }
        repaint();
        serviceRepaints();
    }     

    //============================
    //Draw everything
    //============================
    public void paint(Graphics g){
        
        // The renderer draws into the Graphics it holds, so it must receive this frame's before
        // any layer call below.
        layer.graphics = g;
        
        // Entering a new state restarts its animation, menu selection, scroll position and hint
        // timer, so the branches below count from 0.
        if(app.state != lastAppState){//Reset frame cursor
            lastAppState = app.state;
            animFrame = 0;
            app.menuCursor = 0;
            scrollOffset = 0;
            app.hintTimer = 0;
        }
        
        
        // States below 29 are the logo and menu screens; 29 and above are handled further down.
        if(app.state < 29){
            if(app.state == -6){ //Draw annimation logo
                //clear background
                g.setColor(0x0);
                g.fillRect(0,0,getWidth(),getHeight());

                // Without a logo the frame stays black, and this return also skips the soft key
                // labels.
                if (logo==null) return;

	        g.drawImage(logo, getWidth()/2,getHeight()/2, Graphics.VCENTER|Graphics.HCENTER);
                // Each paint adds one frame. Rectangle i is 10 px high and i/10 px wide at y =
                // 143-(i/5)*15, drawn at the left edge and mirrored at the right, so with
                // animFrame 20 the last pair is 1 px wide at y=98.
                animFrame++;
                for(int i=0; i<animFrame;i++){
                   g.setColor(0xffffff);
                   g.fillRect(0,143-(i/5)*15, i/10 , 10);
                   g.fillRect(getWidth()-2-(i/10), 143-(i/5)*15, i/10 , 10);
                }
                    
            }
            
            if(app.state == -3){ //Draw annimation logo
                g.drawImage(logo, getWidth()/2,getHeight()/2, Graphics.VCENTER|Graphics.HCENTER);

	g.setColor(0x0);        
        // String 67 plus "..." is drawn two rows above y = originY<<3, centered on originX<<2.
        String textFormat = getString(67) + "...";
        g.drawString(textFormat, app.originX<<2, (app.originY<<3) - 2*lineHeight, Graphics.HCENTER|Graphics.TOP);
        
        // player.start is called on every paint in state -3 while sound is on, and any exception
        // is only printed.
        if(app.soundOn){
            try {
                // use the media player to start audio playback
                app.player.start();
            } catch (Exception e ) { 
                System.out.println("Exception in creating player object"+e);
            }
        }
                    
            }

            if(app.state == -4){ //Draw annimation logo flashes
                //clear background
                g.setColor(0xffffff);
                g.fillRect(0,0,getWidth(),getHeight());

	       g.drawImage(logo, getWidth()/2,getHeight()/2, Graphics.VCENTER|Graphics.HCENTER);

                
            }
            
            // These states share the menu backdrop: a black fill, the background raised 30 px, and
            // a frame built from left-half images plus their horizontal mirrors at x=64.
            if((app.state == -1)
                ||(app.state == 6)
                ||(app.state == -15)
                ||(app.state == -16)
                ||(app.state == 7)
                ||(app.state == -9)
                ||(app.state == -10)
                ||(app.state == -11)
                ||(app.state == -12)
                ||(app.state == -13)
                ||(app.state == -14)
                ||(app.state == 10)
                ||(app.state == 11)){ //Draw menu screens
                
                //clear background
                g.setColor(0x0);
                g.fillRect(0,0,getWidth(),getHeight());

                if(layer.background != null){
                    g.drawImage(layer.background, getWidth()/2,(getHeight()/2)-30, Graphics.VCENTER | Graphics.HCENTER);
                }
                
                // The title image is placed with its bottom 1 px above y=35, where icons[3]
                // starts.
                if(app.state == -1){//Show title graphic on main menu
                    g.drawImage(titleImage, getWidth()/2, 35-titleImage.getHeight()-1, Graphics.TOP|Graphics.HCENTER);
                    g.drawImage(icons[3], getWidth()/2, 35,Graphics.TOP|Graphics.HCENTER);
                }
                
                g.drawImage(icons[4], 0,0,Graphics.TOP | Graphics.LEFT);

                g.drawImage(icons[2],0,((app.originY)<<3)-59,Graphics.TOP | Graphics.LEFT);
                g.drawImage(frame,64,((app.originY)<<3)-59-18,Graphics.TOP | Graphics.LEFT);

                layer.drawHorizontalMirror(icons[4], 64,0);
                layer.drawHorizontalMirror(icons[2], 64,((app.originY)<<3)-59);
                layer.drawHorizontalMirror(frame, 0,((app.originY)<<3)-59-18);
                
                // Menu scroll arrows are shown in every listed state except these six, bounded
                // first by a clip of originX<<3 by originY<<3.
                if((app.state != -12)
                      &&(app.state != -14)
                      &&(app.state != -13)
                      &&(app.state != -16)
                      &&(app.state != 7)
                      &&(app.state != 6)
                    ){
                    g.setClip(0,0,(app.originX<<3),(app.originY<<3));
                    g.drawImage(scrollArrow,((app.originX<<3)/2)-5,((app.originY)<<3)-60,Graphics.TOP|Graphics.LEFT);
                    layer.drawVerticalMirror(scrollArrow, ((app.originX<<3)/2)-5,(app.originY<<3)-8);
                
                }               
                
                                          
                if((app.state == 6)||(app.state == 7)){//Show help
                    String text = getString(6);//draw menu title
                    drawText(g, text, app.originX<<2, (app.originY<<3>>1) -30, Graphics.TOP|Graphics.HCENTER , highlightColor);
                }
                
                if(app.state == -1){//Draw main menu

                    for(int i=0;i<=5;i++){
                        String text = getString(i);//draw top menu items
                        int adjust = 5;
                        // Item i is highlighted when app.menuCursor equals i. With adjust 5 its y
                        // is originY*6-23+i*8, so originY 16 puts the rows at 73, 81 and so on.
                        drawText(g, text, app.originX*8/2, app.originY*6+lineHeight-((adjust)*lineHeight/2)-11+(i-0)*lineHeight, Graphics.TOP|Graphics.HCENTER, (app.menuCursor==(i-0))? highlightColor : normalColor);
                    } 
                }
                
                if(app.state == -9){//Draw difficulty modes
                    for(int i=19;i<=21;i++){
                        String text = getString(i);//draw top menu items
                        int adjust = 2;
                        drawText(g, text, app.originX*8/2, app.originY*6+lineHeight-((adjust)*lineHeight/2)-10+(i-19)*lineHeight-10, Graphics.TOP|Graphics.HCENTER, (app.menuCursor==(i-19))? highlightColor : normalColor);
                    }
                    
                    // The wrapped description appears only when the cursor is past the first item
                    // and tutorialStage is 0.
                    if((app.menuCursor>0)&&(app.tutorialStage==0)){
                        String text = getString(35);
                        drawWrappedText(g,text,app.originX<<3,((app.originY<<3))/lineHeight-lineHeight+2,(app.originY<<3>>1)-40);
                    }
                }  

                if(app.state == -15){//Draw game paused menu
                    for(int i=9;i<=10;i++){
                        String text = getString(i);//draw top menu items
                        int adjust = 2;
                        drawText(g, text, app.originX*8/2, app.originY*6+lineHeight-((adjust-1)*lineHeight/2)-10+(i-9)*lineHeight-10, Graphics.TOP|Graphics.HCENTER, (app.menuCursor==(i-9))? highlightColor : normalColor);
                    }   
                }      
                
                if(app.state == -16){//Draw help scroller
                    String text = getString(66);
                    drawWrappedText(g,text,((panels[1].getWidth()-12)<<1),((app.originY<<3))/lineHeight,20);
                }
                
                if(app.state == -10){//Draw options menu
                    for(int i=14;i<=16;i++){
                        String text = getString(i);//draw top menu items
                        int adjust = 2;
                        drawText(g, text, app.originX*8/2, app.originY*6+lineHeight-((adjust)*lineHeight/2)-10+(i-14)*lineHeight-10, Graphics.TOP|Graphics.HCENTER, (app.menuCursor==(i-14))? highlightColor : normalColor);
                    }    
                    // The description follows the cursor: string 36 for item 0, 37 for item 1, and
                    // so on.
                    String text = getString(36+app.menuCursor); //description of the selected option
                    drawWrappedText(g, text, (app.originX<<3), (app.originY<<3)/lineHeight-lineHeight+2, 15);
                }  
                
                if(app.state == -11){//Draw sound menu
                    for(int i=22;i<=24;i++){
                        StringBuffer line = new StringBuffer();
                        line.append(getString(i));
                        // Only the first sound item gets string 25 or 26 appended, chosen by
                        // app.soundOn.
                        if(i==22){
                          line.append(app.soundOn? getString(25) : getString(26));//concat state of sound option
                        }
                        String text = line.toString();
                        int adjust = 2;
                       
                        drawText(g, text, app.originX<<2, app.originY*6+lineHeight-((adjust)*lineHeight/2)-10+(i-22)*lineHeight-10, Graphics.TOP|Graphics.HCENTER, (app.menuCursor==(i-22))? highlightColor : normalColor);
                    }
                }   

                if(app.state == -12){
                    String text = getString(11);
                    drawWrappedText(g,text,app.originX<<3,((app.originY<<3))/lineHeight-lineHeight-2,3);
                }
                
                if(app.state == -14){
                    String text = getString(12);
                    drawWrappedText(g,text,app.originX<<3,((app.originY<<3))/lineHeight-lineHeight-2,5);
                }
                
                if(app.state == -13){//Show high scores
                    // animFrame cycles 0..9 here. The edited entry's character at menuCursor is
                    // blanked while (animFrame/2)%2 is 0, at frames 0, 1, 4, 5, 8 and 9, which
                    // makes it blink.
                    animFrame = animFrame>8? 0: ++animFrame;
                    // scrollOffset is pinned to 0 so the five entries never scroll.
                    scrollOffset = 0;
                    StringBuffer line = new StringBuffer(0);
                    // All five entries are built into one string for drawWrappedText: each starts
                    // with '^' to force its own line, and the entry at scoreIndex adds '~' so it
                    // is highlighted.
                    for(int i=0;i<5;i++){
                        if(app.scoreIndex==i){
                            line.append("^~");
                        }else{
                            line.append("^");
                        }
                        
                        String text = app.highNames[i].trim();

                        if((app.scoreIndex==i)&&((animFrame/2)%2==0)){//Blink cursor
                            StringBuffer temp = new StringBuffer(text);
                            temp.setCharAt(app.menuCursor,' ');
                            text = temp.toString();
                        }
                        line.append(i+1);
                        line.append('.');
                        line.append(' ');
                        line.append(text + " - ");
                        
                        StringBuffer value = new StringBuffer("" + app.highScores[i]);
                        // Scores are padded on the left to 6 characters, so 1234 becomes two
                        // spaces then 1234.
                        while(value.length()<6){
                            value.insert(0,' ');
                        }
                        line.append(value);               
                    }
                    
                    String text = line.toString();
                    drawWrappedText(g, text, app.originX*8, (app.originY*8/lineHeight)*2, 2);

                    text = getString(2);//draw menu title
                    drawText(g, text, app.originX<<2, 10, Graphics.TOP|Graphics.HCENTER, highlightColor);
                }

            }
            
        }
        
        //draw clock timer or time set on title screens
        if(app.state >= 29){
                layer.graphics = g;
                // timeLeft/12 is shown as minutes:seconds with two-digit seconds; for example,
                // timeLeft 1500 gives 125 and "2:05".
                long time = app.timeLeft/12;
                StringBuffer sb = new StringBuffer();
                sb.append((time/60) + ":");
                if((time%60)<10){
                    sb.append("0");
                }
                            
                sb.append(time%60);
                
                //Draw clock timer
                g.setColor(0xffffff);
                // The clock shows only in state 29 when difficulty is 2 or gameMode is not 0; its
                // anchor matches no drawText case, so the text starts at x=(originX<<3)-24.
                if((app.state == 29)&&((app.difficulty == 2)
                  ||(app.gameMode!=0))){

                    String text = sb.toString();
                    drawText(g, text, (app.originX<<3)-24, (app.originY<<3)-10, Graphics.BOTTOM|Graphics.VCENTER|Graphics.HCENTER, normalColor);
                }
                
                //Score indicator
                if((app.state == 29)
                   &&(app.gameMode != 1)){
                    sb.setLength(0);
                   // The live score adds difficulty times (5 per bad, 10 per good, 50 per
                   // effectBonus, 250 per lock) to app.score; difficulty 2 with 1 bad, 3 good and
                   // 1 lock adds 2*(5+30+250)=570.
                   sb.append(app.score + app.difficulty*(5*app.badCount)+10*app.difficulty*app.goodCount+50*app.difficulty*app.effectBonus+(250*app.difficulty*app.lockCount));
                           
                    String text = sb.toString();
                    drawText(g, text, 5,(app.originY<<3)-10, Graphics.TOP|Graphics.LEFT, normalColor);
                }
                else if(app.state == 29){
                    // In gameMode 1 the shown score gains 2000 whenever matchTimer is nonzero.
                    String text = "" + (app.score + ((app.matchTimer==0)? 0 : 2000));
                    drawText(g, text,5,(app.originY<<3)-10, Graphics.TOP|Graphics.LEFT, normalColor);

                }
                
                if((app.state == 29)
                    &&(app.hintTimer > 0)){

                    // hintTimer counts paints, and the hint banner stays up until it reaches 0.
                    app.hintTimer--;
                  
                    g.setColor(0x0);
                    // A black strip is filled behind the hint text so the board does not show
                    // through.
                    g.fillRect(16,21,151,11);
                    
                    String statusLine = getString(74);
                    drawText(g, statusLine, app.originX<<2,19+2, Graphics.TOP|Graphics.HCENTER, highlightColor);
                }
            
                if((app.state == 31)
                   ||((app.state >= 41) 
                     &&(app.state <= 77))

                ){ //Draw pause and tutorial panes
 
                    // The board is redrawn under the pane on every paint in these states.
                    layer.paint(app.offsetX,app.offsetY);//Force draw board
                    
                    // The first paint after entering (animFrame reset to 0) only redraws the board
                    // and returns, skipping the panel and labels. Later paints raise animFrame
                    // from 56 and clear keys up to 64, so input is ignored for nine more paints.
                    if(animFrame < 55){
                        animFrame=56;
                        app.clearKeys();
                        return;
                    }else{

                        if(animFrame++ < 65){
                            app.clearKeys();
                        }
                        // The panel is assembled from a left half and its horizontal mirror at
                        // x=65, with the bottom piece and its mirror placed at x=65 and x=19.
                        g.drawImage(panels[1], 19, 16, Graphics.TOP|Graphics.LEFT);
                        g.drawImage(panelBottom, 65, 60, Graphics.TOP|Graphics.LEFT);
                        
                        layer.drawHorizontalMirror(panels[1], 65, 16);
                        layer.drawHorizontalMirror(panelBottom, 19, 60);                        
                    }
                    
                    if(app.state == 42){
                        // Difficulty 1 uses string 45, 2 uses 46, and any other value uses 47.
                        int stringIndex = (app.difficulty==1? 45 : (app.difficulty==2? 46 : 47));//Text depends on difficulty
                        String instructions = getString(stringIndex);//draw instructions
                        drawWrappedText(g,instructions,((panels[1].getWidth()-12)<<1),((app.originY<<3))/lineHeight,13);
                    }else if(app.state == 43){
                        String instructions = getString(48);
                        drawWrappedText(g,instructions,((panels[1].getWidth()-12)<<1),((app.originY<<2))/lineHeight,(app.originY<<2)-4*lineHeight);
                    }else if(app.state == 44){

                        String instructions = getString(((app.gameMode == 1)? 50 : 49));
                        drawWrappedText(g,instructions,((panels[1].getWidth()-12)<<1),((app.originY<<3))/lineHeight,13);
                    }else if(app.state == 45){
                        String instructions = getString(51);
                        drawWrappedText(g,instructions,((panels[1].getWidth()-12)<<1),((app.originY<<3))/lineHeight,13);
                    }else if((app.state >= 47)
                            &&(app.state <= 47+8)
                            ){//Draw animations
                        // Incrementing menuCursor on every paint drives the sprite frames chosen
                        // in drawWrappedText.
                        app.menuCursor++;
                        
                            // Tutorial states 47..55 map to strings 52..60; state 48 asks for 53,
                            // which getString swaps for 65 at difficulty 4.
                            String instructions = getString(52+(app.state-47));//Show corresponding tutorial step
        
                            drawWrappedText(g,instructions,((panels[1].getWidth()-7)<<1),((app.originY<<3))/lineHeight,13);
                            drawText(g, leftLabel, 2, 118, Graphics.TOP|Graphics.LEFT, highlightColor);
                            drawText(g, rightLabel, 120-rightLabel.length(), 118, Graphics.TOP|Graphics.RIGHT, highlightColor);
                            
                            // Returns early, so the soft key labels are drawn just above instead of
                            // at the end of paint.
                            return;
                        
                    }                    
                    
                    if(app.state == 31){ //Show options pane
                        for (int i=30; i<=32; i++) {
                            if(i==31){//Sound option
                                String text = getString(i) + " : " + (app.soundOn?  getString(25) : getString(26));
                                drawText(g, text, app.originX*8/2, app.originY*3+lineHeight-((2)*lineHeight/2)-10+(i-30)*lineHeight+10, Graphics.TOP|Graphics.HCENTER, (app.menuCursor==(i-30))? highlightColor : normalColor);
                            }else{
                                String text = getString(i);//draw options menu items
                                drawText(g, text, app.originX*8/2, app.originY*3+lineHeight-((2)*lineHeight/2)-10+(i-30)*lineHeight+10, Graphics.TOP|Graphics.HCENTER, (app.menuCursor==(i-30))? highlightColor : normalColor);
                            }
                        }

                    }else if(app.state == 60){//Show help pane
                        String instructions = getString(76);
                        drawWrappedText(g,instructions,((panels[1].getWidth()-12)<<1),((app.originY<<3))/lineHeight,13);

                    }else if(app.state == 61){

                        String instructions = getString(77);
                        drawWrappedText(g,instructions,((panels[1].getWidth()-12)<<1),((app.originY<<3))/lineHeight,13);
                    }else if(app.state == 41){//Show current level caption

                        // The caption index depends on maxUnlocked: 1 gives string 69, 2 gives 70,
                        // and so on.
                        String instructions = getString(69+app.maxUnlocked-1);//draw current level caption
                        drawWrappedText(g,instructions,((panels[1].getWidth()-12)<<1),((app.originY<<3))/lineHeight,13);
                    }

                }else{
                    
                    if((app.state >= 32) 
                       &&(app.state <= 36)
                      ){
                        layer.paint(app.offsetX,app.offsetY);//Force draw board
                        
                        // animFrame is held at 55 on every paint in states 32..36.
                        animFrame = 55;
                        g.drawImage(panels[1], 19, 16, Graphics.TOP|Graphics.LEFT);
                        g.drawImage(panelBottom, 65, 60, Graphics.TOP|Graphics.LEFT);
                        
                        layer.drawHorizontalMirror(panels[1], 65, 16);
                        layer.drawHorizontalMirror(panelBottom, 19, 60);                        
                        
                        if(app.state == 32){ //Draw stats
                            
                            String instructions = getString(39) + " " + app.level + " " + getString(68);//draw instructions
                            drawText(g, instructions, app.originX<<2, 40, Graphics.TOP|Graphics.HCENTER, highlightColor);
                            
                            String statHeader = getString(64);
                            // The bonus shown is the same sum the live indicator adds to
                            // app.score, without the score itself; the score follows on its own
                            // row.
                            String statValue = statHeader + ((5*app.badCount)*app.difficulty + (10*app.difficulty*app.goodCount) + 50*app.difficulty*app.effectBonus + 250*app.difficulty*app.lockCount);
                            
                            drawText(g, statValue, app.originX<<2, 45+lineHeight, Graphics.TOP|Graphics.HCENTER, normalColor);
                            drawText(g, getString(75), app.originX<<2, 45+2*lineHeight+3, Graphics.TOP|Graphics.HCENTER, highlightColor);                            
                            drawText(g, "" + app.score, app.originX<<2, 45+3*lineHeight+3, Graphics.TOP|Graphics.HCENTER, highlightColor);

                            sb.setLength(0);
                            sb.append("^ ");
                            
                            // After the leading "^ ", adds one line for each nonzero counter,
                            // pairing strings 40..43 with badCount, goodCount, effectBonus and
                            // lockCount in that order; zero counters are left out.
                            for(int i=40; i<=43; i++){

                              switch(i-40){
                                case 0:
                                    if(app.badCount>0){
                                        sb.append(getString(i));
                                        sb.append(app.badCount);
                                        sb.append("^ ");
                                    }                                    
                                break;

                                case 1:
                                    if(app.goodCount>0){
                                        sb.append(getString(i));
                                        sb.append(app.goodCount);
                                        sb.append("^ ");
                                    }
                                break;

                                case 2:
                                    if(app.effectBonus>0){
                                        sb.append(getString(i));
                                        sb.append(app.effectBonus);
                                        sb.append("^ ");
                                    }                                    
                                break;                            

                                case 3:
                                    if(app.lockCount>0){
                                        sb.append(getString(i));
                                        sb.append(app.lockCount);
                                        sb.append("^ ");
                                    }
                                break;
                              
                              }                                                                           
                            }
                            
                            

                        }else if(app.state == 36){ //Draw help over the panel
                            
                            String instructions = getString(6);
                            drawText(g, instructions, app.originX<<2, (app.originY<<3>>1) -30, Graphics.TOP|Graphics.HCENTER , highlightColor);
                            
                        }else if(app.state == 33){
                            
                            String instructions = getString(44);//draw instructions
                            drawText(g, instructions, app.originX<<2, (app.originY<<2) - 35, Graphics.TOP|Graphics.HCENTER, highlightColor);

                            String statHeader = getString(63);
                            drawText(g, statHeader, app.originX<<2, (app.originY<<2) - 25, Graphics.TOP|Graphics.HCENTER, normalColor);
                            
                            String statValue = "" + app.score;
                            drawText(g, statValue, app.originX<<2, (app.originY<<2) - 15, Graphics.TOP|Graphics.HCENTER, highlightColor);
                        }else if(app.state == 34){
                            
                            
                            String instructions = getString(61);
                            drawWrappedText(g,instructions,((panels[1].getWidth()-12)<<1),((app.originY<<3))/lineHeight,40);
                            
                        }else if(app.state == 35){
                            
                            String success = getString(62);
                            drawWrappedText(g,success,((panels[1].getWidth()-12)<<1),((app.originY<<3))/lineHeight,40);
                        }
                    }  

            }            
        }

        // The soft key labels are drawn last so they stay on top of every screen.
        drawText(g, leftLabel, 2, 118, Graphics.TOP|Graphics.LEFT, highlightColor);
        // TOP|RIGHT makes drawText ignore the given x and end the label at x=126, so a 4-character
        // label starts at x=110.
        drawText(g, rightLabel, 120-rightLabel.length(), 118, Graphics.TOP|Graphics.RIGHT, highlightColor);
    }

    //============================
    //Save key state in array 
    //============================
    private void setKeyState(int keyCode, boolean state) {
        try {
                // Maps a key code to a keyStates slot and stores state there. Keys whose game
                // action is GAME_C or GAME_D are dropped, as is FIRE in states -12 and -14, and in
                // -13 while scoreIndex is -1. Any exception, such as getGameAction rejecting an
                // unknown code, leaves keyStates unchanged.
                int gameCode = getGameAction(keyCode);
                if (gameCode == Canvas.GAME_D || gameCode == Canvas.GAME_C) return;
	    
                int keyIndex;
                if (keyCode == -5) keyIndex = 14;
                if (getGameAction(keyCode) == Canvas.FIRE && (app.state == -12))
					return;
                if (getGameAction(keyCode) == Canvas.FIRE && (app.state == -14)) return;
                if (getGameAction(keyCode) == Canvas.FIRE && (app.state == -13) && (app.scoreIndex == -1)) return;
				
                // Key 0 and the codes -7 and -6 get slots 13, 12 and 11. Keypad 2, 8, 4, 6 and 5
                // map to the Canvas UP, DOWN, LEFT, RIGHT and FIRE constants, so they share the
                // slots of those game actions. Any other key uses its game action, which is 0 for
                // none.
                if (keyCode == KEY_NUM0) keyIndex = 13;
                else if (keyCode == -7) keyIndex = 12;
                else if (keyCode == -6) keyIndex = 11;
                else if (keyCode == KEY_NUM2) keyIndex = UP;
                else if (keyCode == KEY_NUM8) keyIndex = DOWN;
                else if (keyCode == KEY_NUM4) keyIndex = LEFT;
                else if (keyCode == KEY_NUM6) keyIndex = RIGHT;
                else if (keyCode == KEY_NUM5) keyIndex = FIRE;
                else keyIndex = getGameAction(keyCode);


                // Only slots 0..14 are written, although keyStates has 16 entries.
                if (keyIndex < 15) keyStates[keyIndex] = state;   	    
		
        } catch (Exception e) { }
    }

    //============================
    //Key event dispatcher
    //============================
    public void keyPressed(int keyCode) {
        //number keys are only handled while the game runs
        if((app.state != 29 )
            &&(keyCode >= KEY_NUM0)
            &&(keyCode <= KEY_NUM9)){
            return;
        } 
        setKeyState(keyCode, true);
                        
        // Soft keys -6 and -7 are also set directly, because setKeyState can return before storing
        // them, for instance when getGameAction throws for their codes.
        if (keyCode == -6)
            keyStates[11] = true;
        
        if (keyCode == -7)
            keyStates[12] = true;
    }

    //============================
    //    Return width of canvas
    //============================
    public int getWidth(){
        // Every layout and clip in this class uses these fixed 128x128 values, whatever the real
        // display size.
        return 128;
    }

    public int getHeight(){
        return 128;
    }
    
    public void clearLabels() {
        // Empty labels make the trailing drawText calls in paint draw nothing.
        leftLabel = "";
        rightLabel = "";
    }

    //============================
    //Key event dispatcher
    //============================
    public void keyReleased(int keyCode) {
        // Releases are not filtered by state, so a key pressed in state 29 is still cleared after
        // the state changes.
        setKeyState(keyCode, false);

        // Soft keys are released here directly too, as keyPressed sets them.
        if (keyCode == -6)
            keyStates[11] = false;

        if (keyCode == -7)
            keyStates[12] = false;
    }

}

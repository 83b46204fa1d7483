/*
 * Draws a scrolling layered background for one of several scenes from a single image chosen by the
 * scene number. The constructor picks the image, and for some scenes the row positions and piece
 * widths. Each call to paint fills plain colour bands, then draws each layer as pieces of mapImage
 * at positions offset by that layer's entry in scrollOffsets. paint also moves those offsets, so
 * every call both draws a frame and advances the animation. Scene numbers outside 0 to 8 load no
 * image and draw nothing.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ParallaxBackground{

    Graphics graphicsContext;
    Image mapImage;
	/**
	 * Chooses the image in the constructor and the drawing branch in paint; scenes that share a
	 * case label look the same.
	 */
	byte sceneType;
    /**
     * Set only for scenes 0, 4, 2 and 5, and read only by the scene 2 and 5 branch, so it stays
     * null for the other scenes.
     */
    int [] layerYs;
    int [] layerWidths;
    /**
     * All speeds are negative, so every layer moves left; index 0 is the slowest layer and index 3
     * the fastest.
     */
    int [] scrollSpeeds;
    /**
     * Used only by scenes 2 and 5, where it counts the 192-pixel spans a layer has already
     * scrolled past.
     */
    int [] scrollTiles;
    /**
     * Per-layer state kept between paint calls; every branch starts from 0 and steps it by the
     * matching speed.
     */
    int [] scrollOffsets;

	Image [] layerImages = new Image [4];
    public ParallaxBackground(byte sceneType)
    {
        scrollSpeeds = new int [] {-1, -2, -3, -4};
        scrollTiles = new int [] {0, 0, 0, 0};
        scrollOffsets = new int [] {0, 0, 0, 0};
        this.sceneType = sceneType;
        switch(sceneType)
        {
        case 0:
        case 4:
            mapImage = GameCanvas.loadImage("map02.png");
            layerYs = new int [] {33, 60, 101, 132};
            layerWidths = new int [] {64, 64, 64, 128};
            break;

        case 1:
        	mapImage = GameCanvas.loadImage("map03.png");
            break;

        case 2:
        case 5:
        	mapImage = GameCanvas.loadImage("map01.png");
            layerYs = new int [] {33, 60, 101, 132};
            layerWidths = new int [] {64, 64, 64, 128};
            break;

        case 3:
        	mapImage = GameCanvas.loadImage("map05.png");
            break;

        case 6:
        case 7:
        case 8:
        	mapImage = GameCanvas.loadImage("map04.png");
            break;
        }
    }
  
    /**
     * Each call advances the offsets, so calling it more than once per displayed frame speeds up
     * the scrolling.
     */
    public void paint(Graphics g)
    {
        switch(sceneType)
        {
        case 0:
        case 4:
            g.setColor(0x9cdfff);
            g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight / 2);
            g.setColor(0xdbefff);
            g.fillRect(0, GameCanvas.screenHeight / 2, GameCanvas.screenWidth, GameCanvas.screenHeight / 2);
            // Four copies of a 48-pixel piece at x 0, 48, 96 and 144 form a row that does not
            // scroll.
            for(int i = 0; i < 4; i++)
                GameCanvas.drawClipped(g, i * 48, 0, mapImage, 383, 0, 48, 46);

            // The offset is stepped inside the loop, so layer 0 moves twice per paint (-2 per
            // frame), and the second pass draws one step further left. The reset check runs before
            // the step: at -254 the offset returns to 0 instead of being moved.
            for(int i = 0; i < 2; i++)
            {
                if(scrollOffsets[0] <= 0)
                    if(scrollOffsets[0] <= -254)
                        scrollOffsets[0] = 0;
                    else
                        scrollOffsets[0] += scrollSpeeds[0];
                GameCanvas.drawClipped(g, (scrollOffsets[0] + i * 127) + 40, 46, mapImage, 256, 20, 127, 10);
                GameCanvas.drawClipped(g, scrollOffsets[0] + i * 127, 52, mapImage, 256, 30, 49, 6);
                // A second copy 253 pixels to the right keeps the row covered while the first copy
                // slides off.
                GameCanvas.drawClipped(g, ((scrollOffsets[0] + 253) + i * 127) + 40, 46, mapImage, 256, 20, 127, 10);
                GameCanvas.drawClipped(g, scrollOffsets[0] + 253 + i * 127, 52, mapImage, 256, 30, 49, 6);
            }

            for(int i = 0; i < 2; i++)
            {
                if(scrollOffsets[1] <= 0)
                    if(scrollOffsets[1] <= -254)
                        scrollOffsets[1] = 0;
                    else
                        scrollOffsets[1] += scrollSpeeds[1];
                GameCanvas.drawClipped(g, scrollOffsets[1] + i * 127, 66, mapImage, 256, 19, 127, 42);
                GameCanvas.drawClipped(g, scrollOffsets[1] + 252 + i * 127, 66, mapImage, 256, 19, 127, 42);
            }

            // Speed -3 applied twice gives -6 per paint. The values run -3, -6 and so on to -255,
            // then -258, and the next step resets to 0, so the offset can pass the limit by one
            // step.
            for(int i = 0; i < 2; i++)
            {
                if(scrollOffsets[2] <= 0)
                    if(scrollOffsets[2] <= -256)
                        scrollOffsets[2] = 0;
                    else
                        scrollOffsets[2] += scrollSpeeds[2];
                GameCanvas.drawClipped(g, scrollOffsets[2] + i * 128, 90, mapImage, 128, 0, 128, 61);
                GameCanvas.drawClipped(g, scrollOffsets[2] + 253 + i * 128, 90, mapImage, 128, 0, 128, 61);
            }

            // Speed -4 applied twice gives -8 per paint. Multiples of 4 reach -124 exactly, so the
            // offset then returns to 0; the copy sits 128 pixels to the right.
            for(int i = 0; i < 2; i++)
            {
                if(scrollOffsets[3] <= 0)
                    if(scrollOffsets[3] <= -124)
                        scrollOffsets[3] = 0;
                    else
                        scrollOffsets[3] += scrollSpeeds[3];
                GameCanvas.drawClipped(g, scrollOffsets[3] + i * 128, 136, mapImage, 0, 0, 128, 61);
                GameCanvas.drawClipped(g, (scrollOffsets[3] + 128) + i * 128, 136, mapImage, 0, 0, 128, 61);
            }

            break;

        case 1:
            g.setColor(0x0688ff);
            g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            // Three fixed 64-pixel pieces at x 0, 64 and 128.
            for(int i = 0; i < 3; i++)
                GameCanvas.drawClipped(g, i * 64, 42, mapImage, 64, 7, 64, 64);

            // Layer 0 moves once per paint here; each of its four pieces is repeated 220 pixels to
            // the right to match the -220 reset.
            if(scrollOffsets[0] <= 0)
                if(scrollOffsets[0] <= -220)
                    scrollOffsets[0] = 0;
                else
                    scrollOffsets[0] += scrollSpeeds[0];
            GameCanvas.drawClipped(g, scrollOffsets[0] + 98, 48, mapImage, 192, 25, 72, 12);
            GameCanvas.drawClipped(g, scrollOffsets[0], 42, mapImage, 192, 0, 122, 24);
            GameCanvas.drawClipped(g, scrollOffsets[0] + 153, 46, mapImage, 192, 43, 46, 6);
            GameCanvas.drawClipped(g, scrollOffsets[0] + 199, 60, mapImage, 192, 54, 20, 3);
            
            GameCanvas.drawClipped(g, 220 + scrollOffsets[0] + 98, 48, mapImage, 192, 25, 72, 12);
            GameCanvas.drawClipped(g, 220 + scrollOffsets[0], 42, mapImage, 192, 0, 122, 24);
            GameCanvas.drawClipped(g, 220 + scrollOffsets[0] + 153, 46, mapImage, 192, 43, 46, 6);
            GameCanvas.drawClipped(g, 220 + scrollOffsets[0] + 199, 60, mapImage, 192, 54, 20, 3);

            for(int i = 0; i < 3; i++)
            {
                // Resets to -2, not 0. Steps of -2 from -2 stay even and hit -186 exactly; three
                // steps per paint give -6 per frame, and the copy is 188 to the right.
                if(scrollOffsets[1] <= 0)
                    if(scrollOffsets[1] <= -186)
                        scrollOffsets[1] = -2;
                    else
                        scrollOffsets[1] += scrollSpeeds[1];
                GameCanvas.drawClipped(g, scrollOffsets[1] + i * 64, 106, mapImage, 128, 7, 64, 64);
                GameCanvas.drawClipped(g, scrollOffsets[1] + 188 + i * 64, 106, mapImage, 128, 7, 64, 64);
            }

            for(int i = 0; i < 3; i++)
            {
                // Steps of -3 from -4 give -181, then -184, which is at or past -182, so the
                // offset returns to -4; three passes move it -9 per frame.
                if(scrollOffsets[2] <= 0)
                    if(scrollOffsets[2] <= -182)
                        scrollOffsets[2] = -4;
                    else
                        scrollOffsets[2] += scrollSpeeds[2];
                GameCanvas.drawClipped(g, scrollOffsets[2] + i * 64, 144, mapImage, 0, 0, 64, 30);
                GameCanvas.drawClipped(g, scrollOffsets[2] + 182 + i * 64, 144, mapImage, 0, 0, 64, 30);
            }

            for(int i = 0; i < 3; i++)
            {
                // Steps of -4 from -4 hit -180 exactly, then restart at -4; three passes give -12
                // per frame.
                if(scrollOffsets[3] <= 0)
                    if(scrollOffsets[3] <= -180)
                        scrollOffsets[3] = -4;
                    else
                        scrollOffsets[3] += scrollSpeeds[3];
                GameCanvas.drawClipped(g, scrollOffsets[3] + i * 64, 157, mapImage, 0, 30, 64, 41);
                GameCanvas.drawClipped(g, scrollOffsets[3] + 180 + i * 64, 157, mapImage, 0, 30, 64, 41);
            }

            break;

        case 2:
        case 5:
            // Two dark bands cover y 23 to 35 and y 35 to 43.
            g.setColor(0x01010f);
            g.fillRect(0, 23, GameCanvas.screenWidth, 12);
            g.setColor(0x000020);
            g.fillRect(0, 35, GameCanvas.screenWidth, 8);
            // In these scenes the offsets are never reset and keep growing more negative;
            // scrollTiles takes up the wrap instead.
            for(int i = 0; i < 4; i++)
            {
                scrollOffsets[i] += scrollSpeeds[i];
                // The strip starts at offset + tiles*192. For example, with layer 1 at offset -194
                // and tiles 0, the right end is -2, which is off screen, so the else branch runs.
                if(scrollOffsets[i] + scrollTiles[i] * 192 + 192 > 0)
                {
                    for(int j = 0; j < 3; j++)
                        GameCanvas.drawClipped(g, scrollOffsets[i] + scrollTiles[i] * 192 + j * 64, layerYs[i], mapImage, (4 - i) * 64, 0, layerWidths[i], mapImage.getHeight());

                } else
                {
                    // The strip has left the screen, so it is drawn from x 0 this frame. Raising
                    // the tile count moves the start right by 192, so in the example it becomes
                    // -2.
                    for(int j = 0; j < 3; j++)
                        GameCanvas.drawClipped(g, j * 64, layerYs[i], mapImage, (4 - i) * 64, 0, layerWidths[i], mapImage.getHeight());

                    scrollTiles[i]++;
                }
                // Once the strip's right end is on screen, the next strip is drawn directly after
                // it to fill the gap.
                if(scrollOffsets[i] + scrollTiles[i] * 192 + 192 <= GameCanvas.screenWidth)
                    for(int j = 0; j < 3; j++)
                        GameCanvas.drawClipped(g, scrollOffsets[i] + scrollTiles[i] * 192 + 192 + j * 64, layerYs[i], mapImage, (4 - i) * 64, 0, layerWidths[i], mapImage.getHeight());

            }

            break;

        case 3:
            // Six flat colour bands stacked from y 0 to 177.
            g.setColor(0x4faeda);
            g.fillRect(0, 0, GameCanvas.screenWidth, 27);
            g.setColor(0x5fb2d8);
            g.fillRect(0, 27, GameCanvas.screenWidth, 7);
            g.setColor(0x71badc);
            g.fillRect(0, 34, GameCanvas.screenWidth, 5);
            g.setColor(0x7cbfde);
            g.fillRect(0, 39, GameCanvas.screenWidth, 4);
            g.setColor(0x8dc5df);
            g.fillRect(0, 43, GameCanvas.screenWidth, 69);
            g.setColor(0xbbe5eb);
            g.fillRect(0, 112, GameCanvas.screenWidth, 65);
            // Stepped twice per paint (-2 per frame). The cloud pieces do not depend on i, so each
            // is drawn twice at successive offsets, with copies 260 to the right.
            for(int i = 0; i < 2; i++)
            {
                if(scrollOffsets[0] <= 0)
                    if(scrollOffsets[0] <= -260)
                        scrollOffsets[0] = 0;
                    else
                        scrollOffsets[0] += scrollSpeeds[0];
                GameCanvas.drawClipped(g, scrollOffsets[0] + i * 128, 101, mapImage, 0, 65, 128, 20);
                GameCanvas.drawClipped(g, 260 + scrollOffsets[0] + i * 128, 101, mapImage, 0, 65, 128, 20);
                GameCanvas.drawClipped(g, scrollOffsets[0] + 98, 48, mapImage, 66, 26, 62, 11);
                GameCanvas.drawClipped(g, scrollOffsets[0], 42, mapImage, 64, 0, 116, 24);
                GameCanvas.drawClipped(g, scrollOffsets[0] + 153, 46, mapImage, 68, 43, 34, 5);
                GameCanvas.drawClipped(g, 260 + scrollOffsets[0] + 98, 48, mapImage, 66, 26, 62, 11);
                GameCanvas.drawClipped(g, 260 + scrollOffsets[0], 42, mapImage, 64, 0, 116, 24);
                GameCanvas.drawClipped(g, 260 + scrollOffsets[0] + 153, 46, mapImage, 68, 43, 34, 5);
            }

            // Layers 1 to 3 each move once per paint, with copies 192 apart. Their limits of -190,
            // -189 and -188 are exact multiples of their speeds -2, -3 and -4.
            if(scrollOffsets[1] <= 0)
                if(scrollOffsets[1] <= -190)
                    scrollOffsets[1] = 0;
                else
                    scrollOffsets[1] += scrollSpeeds[1];
            GameCanvas.drawClipped(g, scrollOffsets[1], 111, mapImage, 0, 85, 192, 27);
            GameCanvas.drawClipped(g, 192 + scrollOffsets[1], 111, mapImage, 0, 85, 192, 27);
            if(scrollOffsets[2] <= 0)
                if(scrollOffsets[2] <= -189)
                    scrollOffsets[2] = 0;
                else
                    scrollOffsets[2] += scrollSpeeds[2];
            GameCanvas.drawClipped(g, scrollOffsets[2], 130, mapImage, 0, 112, 192, 44);
            GameCanvas.drawClipped(g, 192 + scrollOffsets[2], 130, mapImage, 0, 112, 192, 44);
            if(scrollOffsets[3] <= 0)
                if(scrollOffsets[3] <= -188)
                    scrollOffsets[3] = 0;
                else
                    scrollOffsets[3] += scrollSpeeds[3];
            GameCanvas.drawClipped(g, scrollOffsets[3], 161, mapImage, 0, 156, 192, 31);
            GameCanvas.drawClipped(g, 192 + scrollOffsets[3], 161, mapImage, 0, 156, 192, 31);
            break;

        case 6:
        case 7:
        case 8:
            // Black fill over the whole screen.
            g.setColor(0);
            g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            // Moves once per paint; the pieces are repeated 192 to the right, matching the -192
            // reset.
            if(scrollOffsets[0] <= 0)
                if(scrollOffsets[0] <= -192)
                    scrollOffsets[0] = 0;
                else
                    scrollOffsets[0] += scrollSpeeds[0];
            
            GameCanvas.drawClipped(g, scrollOffsets[0], 50, mapImage, 91, 0, 90, 90);
            GameCanvas.drawClipped(g, 192 + scrollOffsets[0], 50, mapImage, 91, 0, 90, 90);
            GameCanvas.drawClipped(g, scrollOffsets[0] + 80, 80, mapImage, 181, 0, 52, 90);
            GameCanvas.drawClipped(g, scrollOffsets[0] + 140, 100, mapImage, 181, 0, 52, 48);
            GameCanvas.drawClipped(g, 192 + scrollOffsets[0] + 80, 80, mapImage, 181, 0, 52, 90);
            GameCanvas.drawClipped(g, 192 + scrollOffsets[0] + 140, 100, mapImage, 181, 0, 52, 48);
            // A fixed piece centred on screen. It is drawn after layer 0 and before layers 1 and
            // 2, so those draw over it.
            GameCanvas.drawClipped(g, GameCanvas.screenWidth / 2 - 50, GameCanvas.screenHeight / 2 - 41, mapImage, 0, 0, 94, 82);
            // Stepped twice per paint (-4 per frame), reaching -254 exactly. The rows at y 152 and
            // y 12 share this offset, each with a copy 254 to the right.
            for(int i = 0; i < 2; i++)
            {
                if(scrollOffsets[1] <= 0)
                    if(scrollOffsets[1] <= -254)
                        scrollOffsets[1] = 0;
                    else
                        scrollOffsets[1] += scrollSpeeds[1];
                GameCanvas.drawClipped(g, scrollOffsets[1] + i * 128, 152, mapImage, 233, 0, 128, 41);
                GameCanvas.drawClipped(g, 254 + scrollOffsets[1] + i * 128, 152, mapImage, 233, 0, 128, 41);
                GameCanvas.drawClipped(g, scrollOffsets[1] + i * 128, 12, mapImage, 233, 41, 128, 49);
                GameCanvas.drawClipped(g, 254 + scrollOffsets[1] + i * 128, 12, mapImage, 233, 41, 128, 49);
            }

            // Stepped three times per paint (-9 per frame), reaching -192 exactly. A second row is
            // drawn 20 pixels right at y 100, and both rows have copies 192 to the right.
            for(int i = 0; i < 3; i++)
            {
                if(scrollOffsets[2] <= 0)
                    if(scrollOffsets[2] <= -192)
                        scrollOffsets[2] = 0;
                    else
                        scrollOffsets[2] += scrollSpeeds[2];
                GameCanvas.drawClipped(g, scrollOffsets[2] + i * 64, 50, mapImage, 361, 0, 64, 90);
                GameCanvas.drawClipped(g, scrollOffsets[2] + i * 64 + 20, 100, mapImage, 361, 0, 64, 90);
                GameCanvas.drawClipped(g, 192 + scrollOffsets[2] + i * 64, 50, mapImage, 361, 0, 64, 90);
                GameCanvas.drawClipped(g, 192 + scrollOffsets[2] + i * 64 + 20, 100, mapImage, 361, 0, 64, 90);
            }

            break;
        }
    }
}

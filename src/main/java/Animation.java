/*
 * Reads one animation from a stream of big-endian shorts into flat arrays. The order is fixed:
 * frames, then four tables for each part, then lists. Each table starts with a short count and
 * stores its records back to back, five shorts per frame and four per part, node, marker or slot
 * record. load expects the stream at the animation's start and reads exactly its layout.
 */
import java.io.DataInputStream;
import java.io.IOException;

/**
 * One animation file, read by SpriteUtil.loadAnimation and GraphicsUtil.loadAnimations.
 */
public final class Animation {

    short frameCount;
    short[] frameData;
    short partCount;
    short[][] parts;
    short[][] nodes;
    short[][] markers;
    short[][] slots;
    /**
     * After load, this holds only the last part's node count; markerCount and slotCount work the
     * same way.
     */
    short nodeCount;
    short markerCount;
    short slotCount;
    short listCount;
    short[][] lists;

    /**
     * On a read error the fields read so far stay filled.
     */
    void load(DataInputStream dis) throws IOException {
        frameCount = dis.readShort();
        // Frame j's five values sit at j*5 to j*5+4; for example, frame 2 fills indices 10 to 14.
        frameData = new short[frameCount * 5];
        for (short j = 0; j < frameCount; j++) {
            frameData[j * 5] = dis.readShort();
            frameData[j * 5 + 1] = dis.readShort();
            frameData[j * 5 + 2] = dis.readShort();
            frameData[j * 5 + 3] = dis.readShort();
            frameData[j * 5 + 4] = dis.readShort();
        }
        partCount = dis.readShort();
        parts = new short[partCount][];
        nodes = new short[partCount][];
        markers = new short[partCount][];
        slots = new short[partCount][];
        for (short j = 0; j < partCount; j++) {
            short c = dis.readShort();
            // c << 2 is c*4, so record j2 takes indices 4*j2 to 4*j2+3.
            parts[j] = new short[c << 2];
            for (short j2 = 0; j2 < c; j2++) {
                parts[j][j2 << 2] = dis.readShort();
                parts[j][(j2 << 2) + 1] = dis.readShort();
                parts[j][(j2 << 2) + 2] = dis.readShort();
                parts[j][(j2 << 2) + 3] = dis.readShort();
            }
            nodeCount = dis.readShort();
            // An empty table still gets a one-element array, so nodes[j] is never zero-length. For
            // example, a nodeCount of 3 gives 12 shorts.
            nodes[j] = nodeCount == 0 ? new short[1] : new short[nodeCount << 2];
            for (short j2 = 0; j2 < nodeCount; j2++) {
                for (short j3 = 0; j3 < 4; j3++) {
                    nodes[j][(j2 << 2) + j3] = dis.readShort();
                }
            }
            markerCount = dis.readShort();
            markers[j] = markerCount == 0 ? new short[1] : new short[markerCount << 2];
            for (short j2 = 0; j2 < markerCount; j2++) {
                for (short j3 = 0; j3 < 4; j3++) {
                    markers[j][(j2 << 2) + j3] = dis.readShort();
                }
            }
            slotCount = dis.readShort();
            slots[j] = slotCount == 0 ? new short[1] : new short[slotCount << 2];
            for (short j2 = 0; j2 < slotCount; j2++) {
                for (short j3 = 0; j3 < 4; j3++) {
                    slots[j][(j2 << 2) + j3] = dis.readShort();
                }
            }
        }
        listCount = dis.readShort();
        lists = new short[listCount][];
        // A boolean sits between the list count and the lists; it is read to keep the stream in
        // step, and its value is dropped.
        dis.readBoolean();
        for (short j = 0; j < listCount; j++) {
            short frames = dis.readShort();
            lists[j] = new short[frames];
            for (short fr = 0; fr < frames; fr++) {
                lists[j][fr] = dis.readShort();
            }
        }
    }
}

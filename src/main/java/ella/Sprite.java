/*
 * Holds the state of a game object, with a centre position and half-size box used for overlap
 * tests and a second position offset from it by the origin. setPosition and move keep localX and
 * localY equal to posX and posY minus originX and originY.
 */
package ella;

public class Sprite {
    public short posX = 0;
    public short posY = 0;
    public short halfWidth = 0;
    public short halfHeight = 0;
    public short originX = 0;
    public short originY = 0;
    public short energy = 0;
    public short speedX = 0;
    public short speedY = 0;
    public short acceleration = 0;
    public short maxSpeed = 0;
    public byte state = 0;
    public byte type = 0;
    public byte life = 0;
    public boolean killed = false;
    public boolean hit = false;
    public boolean collapsing = false;
    public boolean shaking = false;
    public byte hits = 0;
    public short age = 0;
    public short countdown = 0;
    public short delay = 0;
    public byte step = 2;
    public short health = 0;
    public short slot = 0;
    public byte layer = 0;
    public byte frame = 0;
    public byte frameRow = 0;
    public short sourceX = 0;
    public short sourceY = 0;
    public short width = 0;
    public short height = 0;
    public byte image = 0;
    public short localX = 0;
    public short localY = 0;

    /**
     * Stores the size and sets the half-sizes and origin to half of it; the cast through byte
     * wraps any half over 127, so w 300 gives -106. Example: w 20, h 10 at x 5, y 50 gives origin
     * 10 and 5, posX 15, posY 45, localX 5 and localY 40.
     */
    public Sprite(int x, int y, int w, int h) {
        this.width = (short) w;
        this.height = (short) h;
        this.originX = this.halfWidth = (short) (byte) (w >> 1);
        this.originY = this.halfHeight = (short) (byte) (h >> 1);
        setPosition((short) (x + originX), (short) (y - originY));
    }

    public Sprite() {}

    /**
     * Inclusive test of the centre box against a rectangle with corner x, y and size w, h;
     * touching edges count as overlap.
     */
    public boolean overlaps(int x, int y, int w, int h) {
        return posX - halfWidth <= x + w && posX + halfWidth >= x
            && posY - halfHeight <= y + h && posY + halfHeight >= y;
    }

    public boolean overlaps(Sprite other) {
        return posX - halfWidth <= other.posX + other.halfWidth
            && posX + halfWidth >= other.posX - other.halfWidth
            && posY - halfHeight <= other.posY + other.halfHeight
            && posY + halfHeight >= other.posY - other.halfHeight;
    }

    /**
     * Shifts both position pairs by the same amount so the origin offset between them holds; the
     * values wrap as shorts.
     */
    public void move(int dx, int dy) {
        posX += dx;
        posY += dy;
        localX += dx;
        localY += dy;
    }

    public void setPosition(short x, short y) {
        posX = x;
        posY = y;
        localX = (short) (posX - originX);
        localY = (short) (posY - originY);
    }
}

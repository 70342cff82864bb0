/**
 * A sprite whose position and size are kept in fixed point with 8 fraction bits. updateFrame takes
 * the size from the renderer's frame, advance moves the sprite down by speed and draws it, and
 * overlaps tests rectangle intersection with a racer's box.
 */
public final class Sprite2 {
	public int width;
	public int height;
	public Sprite renderer;
	public int speed = 512;
	public int posX;
	public int posY;
	public int frameIndex;
	
	public Sprite2( Screen s ) {
		renderer = new Sprite(s);
	}
	
	public final boolean overlaps( Racer r ) {
		int left = Math.max( posX, r.getLeftEdge() ), top = Math.max( posY, r.lanePos );
		int right = Math.min( posX + width, r.getRightEdge() ), bottom = Math.min( posY + height, r.lanePos + 768 );
		if ( left >= right ) return false;
		if ( top >= bottom ) return false;
		return true;
	}
	
	public final void updateFrame( int frameIndex ) {
		renderer.setFrame( frameIndex );
		width = renderer.getFrameWidth() << 8;
		height = renderer.getFrameHeight() << 8;
	}
	
	public final void advance( boolean slowDown ) {
		if ( slowDown ) posY += speed;
		// Drawing stops once posY reaches pixel row 187, that is 187<<8 = 47872.
		if ( posY >> 8 < 187 ) {
			renderer.setPosition( posX, posY );
			renderer.draw( -1, 0, 0, true );
		} else {
			// Past it the sprite moves to a row below the field, where Game drops it.
			posY = 374 << 8;
		}
	}
}

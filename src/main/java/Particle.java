import javax.microedition.lcdui.Graphics;

/**
 * A reusable particle with a behaviour chosen by kind (11, 12 or 19). Positions and speeds are
 * ints. Game.sin returns 12-bit fixed point, and "+ 2048 >> 12" rounds it back to an integer.
 */
public final class Particle {
	public int x, variant;
	private int posX, posY;
	private int startX;
	public byte kind;
	private int life, velocity, startVelocity;
	private int heading;
	private int period;
	private int color;
	private byte size;
	public int scale;
	private byte direction;
	private int travel, elapsed;
	private int riseRate;
	public int offsetX, offsetY;
	/**
	 * The colour table for kind 19. reset picks an index in 0..length-1 from it, assuming
	 * Game.random excludes the upper bound.
	 */
	private static int[] palette;
	
	static {
		palette = new int[] { 
							 6509312, 13152585, 12490542, 15587463, 13805101, 3418890 
		                    };
	}
	
	
	public final void draw(Graphics graphics) {
		switch (kind) {
			case 11:
			    if (size >= 0) {
			        // quarter - |heading| turns sin into the cosine of |heading|. That cosine scales
			        // the horizontal part, and sin(quarter - complement) gives the vertical part.
			        int absHeading = Math.abs(heading), 
			        complement = Game.quarterTurn - absHeading;

			        int x1 = posX / 2 - size;
			        int y1 = posY;
			        int x2 = posX / 2 + size;
			        int y2 = posY;
			        
			        int headingSign = heading < 0 ? -1 : 1;
			        int velocityX = ((Game.sin(complement) * velocity) << 1) + 2048 >> 12;
			        int x3 = posX / 2 - (headingSign * velocityX) / 2;
			        int velocityY = (Game.sin(Game.quarterTurn - complement) * velocity) << 1;
			        
			        int y3 = posY + ((velocityY + 2048) >> 12);

			        // scale is a percentage: 100 draws unscaled, 50 at half size, and it is
			        // applied before the offset.
			        int sx1 = (x1 * scale) / 100 + offsetX;
			        int sx2 = (x2 * scale) / 100 + offsetX;
			        int sx3 = (x3 * scale) / 100 + offsetX;
			        int sy1 = (y1 * scale) / 100 + offsetY;
			        int sy2 = (y2 * scale) / 100 + offsetY;
			        int sy3 = (y3 * scale) / 100 + offsetY;

			        graphics.setColor(color);
			        Game.fillTriangle(sx1, sy1, sx2, sy2, sx3, sy3);
				}
				break;
	
			case 12:
			    graphics.setColor(Game.adjustColor(color, 120, 120));
			    graphics.fillRect(posX, posY, size, size);
			    graphics.setColor(color);
			    // A 1-pixel border in the darker colour surrounds the inner fill. This needs size
			    // >= 2 for the inner rectangle to show.
			    graphics.fillRect(posX + 1, posY + 1, size - 2, size - 2);
				break;
	
			case 19:
			    // The colour strength grows with size. For size 12 this is 80 + 144 = 224.
			    graphics.setColor(Game.adjustColor(color, 80 + size * 12, 80 + size * 12));
			    if (direction == 0)
			        graphics.fillArc(posX - 6, posY - (size >> 1), 12, size, 0, 360);
			    else
			        graphics.fillArc(posX - (size >> 1), posY - 6, size, 12, 0, 360);
				break;
	    }
	}
	
	
	public final void reset(int originX, int originY, byte kind, int variant, int color, int x) {
		this.posX = originX;
		this.posY = originY;
		this.startX = originX;
		
		this.kind = kind;
		this.variant = variant;
		this.x = x;
	
		switch (this.kind) {
			case 11:
				// Up to ±17 degrees expressed in Game.angleFull units. Negative headings move left,
				// because update takes the sign separately.
				this.heading = Game.random(-17, 17) * Game.angleFull / 360;
	            this.posY = 0;
	            this.posX = 0;
	            this.variant = variant;
	            this.scale = 100;
	            
	            this.velocity = Game.random(10, 25);
	            this.life = Game.random(3000, 4000);
	            // travel keeps the starting life, so update can detect the halfway point (travel /
	            // 2).
	            this.travel = this.life;
	            
	            this.size = 1;
	            this.color = Game.adjustColor(color, 80, 120);
	            // One update with Game.frameTime is applied at once, so the particle starts
	            // slightly advanced from the origin.
	            update(Game.frameTime);
				break;
			case 12:
			    this.color = color;
			    travel = 0;
			
			    period = Game.random(9, 20) * Game.angleFull / 360;
			
			    if (variant == 1) {
			        heading = Game.random(-120, 120) * Game.angleFull / 360;
			        life = Game.random(3500, 4500);
			        direction = (byte) (heading > 0 ? 1 : -1);
			    } else if (variant == 2) {
			        heading = 90 * Game.angleFull / 360;
			        life = Game.random(1500, 5500);
			        direction = 0;
			    }
			
			    size = 8;
			    velocity = Game.random(7, 12);
				break;
			case 19:
				this.life = Game.random(10000, 30000);
				this.travel = Game.random(250, 750);
				this.color = palette[Game.random(0, palette.length)];
				this.heading = Game.random(5, 35);
				this.heading = variant == 3 ? this.heading : -this.heading;
				// The sign is chosen before scaling, and only variant 3 keeps a positive heading.
				this.heading = this.heading * Game.angleFull / 360;
				this.direction = (byte) Game.random(0, 2);
				this.period = Game.random(600, 1800);
				this.elapsed = 0;
				this.startVelocity = Game.random(40, 60);
				this.velocity = this.startVelocity;
				this.riseRate = Game.random(10, 20);
		        break;
			default:
				break;
		}
	}
	
	
	public final boolean isAlive() {
	    // For kind 19 both branches end up true whenever life >= 0. The overall result is simply
	    // life >= 0.
	    if (this.kind == 19 && this.life >= 0) {
	        boolean isInBounds = this.posX >= -10 && this.posX <= Game.gameWidth + 10 && this.posY <= Game.gameHeight;
	        if (!isInBounds)
	            return this.life >= 0;
	        else
	            return true;
	    } else if (this.life >= 0)
	        return true;
		return false;
	}
	
	
	public final void update(int deltaTime) {
		int complement = Game.quarterTurn - Math.abs(heading);
		// The horizontal step is rounded cos(|heading|) * velocity, scaled by deltaTime / 163. With
		// a cos of 1.0 (4096), velocity 10 and deltaTime 163, the step is 10.
		int advance = ((heading < 0 ? -1 : 1) * ((Game.sin(complement) * velocity) + 2048 >> 12) * deltaTime) / 163;
		int sway, lifeBreakpoint;
		
		// Avanço horizontal aplicado a todos os tipos.
		posX += advance;
		
		switch (this.kind) {
		case 11:
			sway = ((Game.sin(Game.quarterTurn - complement) * velocity) + 2048 >> 12) * deltaTime / 163;
			posY -= sway;
			lifeBreakpoint = travel / 2;
			// After half of the starting life, velocity falls by 2 per update to about -3. Heading
			// is zeroed as velocity reaches 2 or below. Once velocity is negative, size shrinks to 0
			// and the particle then dies.
			if (life <= lifeBreakpoint) {
                if (velocity <= 2 && velocity > 0)
                    heading = 0;
                if (velocity > -3)
                    velocity -= 2;
                if (velocity < 0) {
	                if (size > 0)
	                    --size;
	                else
	                	life = -1;
                }
			}
			life -= deltaTime;
			break;
		case 12:
			life -= deltaTime;
			travel += deltaTime;
			
			// Movement starts only when elapsed time exceeds half the remaining life. Until then
			// posX is pinned back to startX, undoing the shared advance.
			if (life / 2 < travel) {
		        sway = ((Game.sin(Game.quarterTurn - complement) * velocity) + 2048 >> 12) * deltaTime / 163;
		        posY -= sway;
		        
		        if (size > 1)
		            --size;
		        else
		        	life = -1;
		        
		        if (direction == 0) {
		            
		        } else if (direction == 1) {
		            heading += period;
				} else {
		            heading -= period;
		        }
			} else
	            posX = startX;
			break;
		case 19:
			sway = ((Game.sin(Game.quarterTurn - complement) * velocity) + 2048 >> 12) * deltaTime / 163;
			posY += sway;
			posY -= riseRate * deltaTime / 1000;

			life -= deltaTime;
			elapsed += deltaTime;
			
			// For the first 1500 ms velocity ramps linearly from startVelocity down to 0. After that
			// it alternates between 1 and 2, and the drift switches between ±85 degrees each period.
			if (elapsed > 1500) {
				velocity = 2;
	
				if (life % period < period >> 2 || life % period > period - (period >> 2))
				    velocity = 1;
			
				int smoothDrift = life / period % 2 == 0 ? 85 : -85;
				heading = (smoothDrift * Game.angleFull) / 360;
			} else
				velocity = (startVelocity * (1500 - elapsed)) / 1500;
			
			direction = (byte) (life / period % 2);
			// This is a triangle wave from 12 down to 0 and back over each travel span. At life %
			// travel = travel / 2 it gives |12 - 12| = 0.
			size = (byte) Math.abs((life % travel * 24) / travel - 12);
			break;
		default:
			break;
		}
	}
	
	
	public final void kill() {
	    life = -1;
	}

	
	Particle() {
		this.posX = -1;
		this.posY = -1;
		this.kind = 0;
		// A life of -1 makes a freshly built particle report isAlive() == false until reset is
		// called.
		this.life = -1;
		this.velocity = 0;
		this.heading = 0;
		this.period = 0;
		this.color = 0;
		this.size = 0;
		this.direction = 0;
	}
}

import javax.microedition.lcdui.Graphics;

public final class PathFinder implements Actionable
{
	public static PathFinder getInstance()
	{
		if (instance == null)
		{
			instance = new PathFinder();
		}
		return instance;
	}
	
	public final void setMap(short[][] map,int tileWidth, int tileHeight, int offsetX, int offsetY,Sprite actor)
	{		
		this.cols = map.length << 1;
		this.rows = map[0].length << 1;
		this.map = new short[cols*rows];
				
		for (int y = 0; y < map[0].length; y++)
		{
			for (int x = 0; x < map.length; x++)
			{
				// Each map cell expands to a 2x2 block of sub-cells.
				int index = ((y * cols) + x) << 1;				
				switch(map[x][y])
				{
					case -1 : this.map[index + 0] = -1;this.map[index + 1] = -1;this.map[index + cols +0] = -1;this.map[index + 1 + cols ] = -1; break;					
					case 0 : break;
					case 1 : this.map[index + 0] = 0;this.map[index + 1] = 0;this.map[index + cols + 0] = -1;this.map[index + 1 + cols] = -1; break;
					case 2 : this.map[index + 0] = 0;this.map[index + 1] = -1;this.map[index + cols + 0] = 0;this.map[index + 1 + cols] = -1; break;
					case 3 : this.map[index + 0] = -1;this.map[index + 1] = -1;this.map[index + cols + 0] = 0;this.map[index + 1 + cols] = 0; break;
					case 4 : this.map[index + 0] = -1;this.map[index + 1] = 0;this.map[index + cols + 0] = -1;this.map[index + 1 + cols] = 0; break;
					case 5 : this.map[index + 0] = 0;this.map[index + 1] = 0;this.map[index + cols + 0] = 0;this.map[index + 1 + cols] = -1; break;
					case 6 : this.map[index + 0] = 0;this.map[index + 1] = -1;this.map[index + cols + 0] = 0;this.map[index + 1 + cols] = 0; break;
					case 7 : this.map[index + 0] = -1;this.map[index + 1] = 0;this.map[index + cols + 0] = 0;this.map[index + 1 + cols] = 0; break;
					case 8 : this.map[index + 0] = 0;this.map[index + 1] = 0;this.map[index + cols + 0] = -1;this.map[index + 1 + cols] = 0; break;
				}
			}
		}

		this.actor = actor;
		
		// Tile width and height.
		this.tileWidth = tileWidth >> 1;
		this.tileHeight = tileHeight >> 1;
		
		// Offset for the tiles
		this.offsetX = offsetX;
		this.offsetY = offsetY;
	}
	
	public final void findPath(int gx, int gy)
	{	
		// Reset current walker.
		if (walker != null) 
			walker.setVisible(false);
				
		// If the player is outside of the map then lock them in it.
		if (actor.getX() >= Camera.getInstance().mapWidth) actor.setX(Camera.getInstance().mapWidth - 1);
		if (actor.getY() >= Camera.getInstance().mapHeight) actor.setY(Camera.getInstance().mapHeight - 1);
		if (actor.getX() <= 20) actor.setX(20);
		if (actor.getY() <= 20) actor.setY(20);
		
		openList = new int[map.length][5];
		closedList = new int[map.length][5];
		path = new int[cols*rows];
		
		found = false;
		closedCount = 0;
		openCount = 0;
		pathIndex = 0;
		pathCount=0;
		
		// Calculate start and destination positions using position and Destination.
		startIndex = ((actor.getX()/tileWidth) + (actor.getY()/tileHeight) * (cols ));
		targetIndex = ((gx - offsetX + Camera.getInstance().scrollX)/tileWidth) + ((gy - offsetY + Camera.getInstance().scrollY)/tileHeight)*(cols );
		
		// A point off the map (a map smaller than the screen) has no cell to walk to.
		if (gx - offsetX + Camera.getInstance().scrollX < 0 || gy - offsetY + Camera.getInstance().scrollY < 0
				|| (gx - offsetX + Camera.getInstance().scrollX)/tileWidth >= cols || targetIndex >= map.length)
			return;
		
		// Destination is start position.
		if (startIndex == targetIndex)
			return;
				
		// Push first node on the open stack.
		final byte G = 3;
		final byte H = 4;
		final byte F = 2;
		final byte PARENT = 1;
		final byte CELL = 0;
		
		int g, h;
		int cell = startIndex;
		
		int[] mOpen = nodeBuffer;
		
		// mOpen[1] is parent Index
		// mOpen[F] is Fcos
		// mOpen[G] is Gcost
		// mOpen[H] is Hcost
		
		g = 0;
		h = heuristic(startIndex);
		mOpen[CELL] = cell;
		mOpen[PARENT] = -1;
		mOpen[G] = g;
		mOpen[H] = h;
		mOpen[F] = h+g;
		
		pushOpen(mOpen);
				
		while(openCount > 0 && found == false && startIndex != targetIndex)
		{	
			if (map[this.targetIndex] == 0 && !FieldScene.flyMode) break;
			
			cell = openList[0][0];
			
			if (openCount > 0)
			{
				System.arraycopy(openList[0],0,closedList[closedCount],0,openList[0].length);		    
				closedCount++;
								
				// The last node takes the root's place and sinks below its cheaper child, so the
				// heap keeps the least F cost at the root; the rows are swapped, never shared.
				openCount--;
				int[] last = openList[openCount];
				openList[openCount] = openList[0];
				openList[0] = last;
				for (int parent = 0, child = 1; child < openCount; parent = child, child = (child << 1) + 1)
				{
					if (child + 1 < openCount && openList[child + 1][F] < openList[child][F])
						child++;
					if (openList[parent][F] <= openList[child][F])
						break;
					int[] swap = openList[parent];
					openList[parent] = openList[child];
					openList[child] = swap;
				}
			}
			
			// Add surrounding nodes to open stack.
			int x = cell % (cols );
			int y = cell / (cols );
			
			int start = closedCount-1;
			if ( y > 0 )										 visit(cell - (cols ),start,false); // Visit Up.
			if ( y < rows -1 )									 visit(cell + (cols ),start,false); // Visit Down.
			if ( x > 0 )										 visit(cell - 1,start,false); // Visit Left
			if ( x < cols -1 )									 visit(cell + 1,start,false); // Visit Right
		}
		
		while (goalParent != startIndex && found == true && startIndex != targetIndex)
		{
			path[pathCount] = goalParent;			
			int p = path[pathCount];
			
			int ix;
			int parentCell = 0;
			
			for (ix = 0; ix < closedCount; ix++)
			{
				if (closedList[ix][0] == p)
				{
					parentCell = closedList[ix][1];
					break;
				}					
			}
			
			goalParent = parentCell;		
			pathCount++;
		}
		
		path[pathCount] = goalParent;
		pathCount++;
		
				
		// Skip start and end positions.
		pathIndex = pathCount-2;
		
		closedList = null;
		openList = null;		
	}
	
	public final boolean moveAlong(int step)
	{			
		
		if ((found == false || pathIndex < 0)) return false;
				
		int[] startNode = new int[4];
		
		startNode[0] = (path[pathIndex] % cols )*tileWidth+(tileWidth>>1);
		startNode[1] = (path[pathIndex] / cols )*tileHeight+(tileHeight>>1);
		startNode[2] = (path[pathIndex+1] % cols )*tileWidth+(tileWidth>>1);
		startNode[3] = (path[pathIndex+1] / cols )*tileHeight+(tileHeight>>1);  
				
		// Face the actor from the previous node towards the next one.
		int toX = startNode[0];
		int toY = startNode[1];
		int fromX = startNode[2];
		int fromY = startNode[3];
		int stance = (toY < fromY && fromX == toX || toY < fromY && fromX < toX) ? 0
				: (toY > fromY && fromX == toX || toY > fromY && fromX > toX) ? 1
				: (toY == fromY && fromX > toX || toY < fromY && fromX > toX) ? 2
				: (toY == fromY && fromX < toX || toY > fromY && fromX < toX) ? 3 : -1;
		FieldScene.setStance(actor, stance);
					
		int startX = startNode[0];
		int startY = startNode[1];
		int px = actor.getX();
		int py = actor.getY();
				
		// Get current direction and move actor, removing node when near.
		switch(actor.getDirection())
		{
			case 1 : actor.setY(py + step); if ((actor.getY() / (this.tileHeight>>3)) * (this.tileHeight>>3) >= startY) pathIndex--; break; // down
			case 0 : actor.setY(py - step); if ((actor.getY()  / (this.tileHeight>>3)) * (this.tileHeight>>3) <= startY) pathIndex--; break; // up
			case 2 : actor.setX(px - step);if (( actor.getX()  / (this.tileWidth>>3)) * ( this.tileWidth>>3) <= startX ) pathIndex--; break; // left
			case 3 : actor.setX(px + step);if (( actor.getX()  / (this.tileWidth>>3)) * ( this.tileWidth>>3) >= startX ) pathIndex--; break; // right
		}
		
		if (pathIndex < 0)
		{
			stop();
							
			if (Options.getInstance().dialogActive)
				Options.getInstance().apply();
		}		
				
		FieldScene.getInstance().moveCharacter(1,actor,0);
		FieldScene.replayHistory();
		
		if (pathIndex < 0 )
		{
			FieldScene.getInstance().cancelAction();
			walker.setVisible(false);
		}
				
		return true;
	}
	
	public final void drawPath(Graphics g)
	{
		if (this.found == true)
		{
			// Draw a marker for every point on the path.
			g.setColor(0xFF0000);
			
			for (int i = 1; i < pathIndex + 1; i++)
			{			
				g.setColor(0x9EF1F8);
				
				g.fillArc((path[i] % (cols))*(tileWidth)+ offsetX + (tileWidth>>1) - Camera.getInstance().scrollX - (80>>4), 
						(path[i] / (cols))*(tileHeight)  + offsetY + (tileHeight>>1) - Camera.getInstance().scrollY - (48>>4), 80>>3, 48>>3, 0, 360);
			}	
						
		}
	}	
	
	private void pushOpen(int[] node)
	{			
		final byte CELL = 0;
		final byte PARENT = 1;
		final byte F = 2;
		
		// If the node is the destination, record it.
		if (node[CELL] == targetIndex)
		{
			found = true;
			goalParent = node[PARENT];
			path[pathCount] = node[CELL];
			pathCount++;
		}
		
		// Add node to open.
		System.arraycopy(node,0,openList[openCount],0,node.length);
				
		// Sift the new node up the heap by its F cost.
		int child = openCount;
		if(child != 0)
		{
            do
            {
		        parentIndex = ((child + 1) >> 1) - 1;
		        if(parentIndex < 0 || openList[child][F] >= openList[parentIndex][F])
		            break;				
		        System.arraycopy(openList[child],0,nodeBuffer,0,openList[child].length);						
				System.arraycopy(openList[parentIndex],0,openList[child],0,openList[child].length);						
				System.arraycopy(nodeBuffer,0,openList[parentIndex],0,openList[child].length);	
		        child = parentIndex;
            } while(true);   
        }
		openCount++;
	}
	
	private void visit(int loc, int parent, boolean junction) 
	{		
		// If location does not exist get out of here...
		if(loc > map.length || loc < 0) 
			return;					
				
		// If Invalid
		if (map[loc] == 0 && !FieldScene.flyMode)
			return;		
		
		// If node is in closed stack, get out of here...
		boolean onList = false;
		
		for (int list = 0; list < closedCount; list++)
		{
			if (closedList[list][0] == loc)
			{				
				onList = true;
				break;
			}			
		}
		
		// If not in the closed list
		if (onList != true)
		{			
			// If it is not on the open list push it on to it.
			boolean found = false;			
			
			//If there is something on the open list to test in the first place.
			if (openCount > 0)
			{
				for (int list = 0; list < openCount; list++)
				{
					if (openList[list][0] == loc)
					{
						foundIndex = list;
						found = true;						
						break;
					}			
				}
			}			
			
			// If it is on open, update it; otherwise push it on to open.
			if (found)
			{
				if ((openList[foundIndex][3] > closedList[parent][3]+10))
				{
					// Reparent the node to the cheaper path.
					openList[foundIndex][1] = closedList[parent][0];
					
					// Add cost of node to its parent to find g cost, and then add h cost to find its F.
					openList[foundIndex][3] = closedList[parent][3]+10;
					openList[foundIndex][2] = (openList[foundIndex][3]+openList[foundIndex][4]);
					
					// Its F cost fell, so it rises above any dearer parent in the heap.
					for (int child = foundIndex, up; child > 0 && openList[child][2] < openList[up = ((child + 1) >> 1) - 1][2]; child = up)
					{
						int[] swap = openList[up];
						openList[up] = openList[child];
						openList[child] = swap;
					}
				}
			}
			else
			{
				int h = heuristic(loc);
				int g = (closedList[parent][3]+10);
				
				pushOpen(new int[]{loc,closedList[parent][0],h+g,g,h});
			}	
		}
	}	
	
	private int heuristic(int cell)
	{
		return (Math.abs( targetIndex %(cols )-  cell %(cols))*10 + ( Math.abs(targetIndex /(cols )- cell /(cols) )*10)-10);
	}
	
	private short map[];
	
	private int nodeBuffer[] = new int[5];
	private int openList[][];
	private int openCount = 0;
	private int closedList[][];
	private int closedCount = 0;
	
	private int path[];
	private int pathCount;
	private int pathIndex;
	
	private int startIndex,targetIndex;
	private int parentIndex = 0;
	private int foundIndex = 0;
	
	private boolean found = false;
	private int goalParent = 0;
			
	private int tileWidth;
	private int tileHeight;
	private int offsetX;
	private int offsetY;
		
	private int cols;
	private int rows;
	
	public Sprite walker;
	
	private Sprite actor;
	
	private static PathFinder instance;
	
	public void setActor(Sprite actor) 
	{
		this.actor = actor;
	}
	
	public final boolean isFound() 
	{
		return found;
	}
	
	public final void stop()
	{
		
		found = false;
		
		FieldScene.getInstance().cancelAction();
		
		if (walker != null) 
			walker.setVisible(false);
	}

	public final boolean isFinished() 
	{
		if (pathIndex < 0) return true;		
		else return false;
	}
	
	// No path is being walked: none was found, or the last node has been reached.
	public final boolean hasArrived() 
	{
		return !found || pathIndex < 0;
	}
	
	private int unusedCount = 0;
}

public final class Enemy {
	public int x;
	public int y;
	public boolean alive;
	private GameCanvas board;

	private int width;
	private int height;
	private int halfWidth;
	private int halfHeight;

	// Every turnInterval calls of move the heading turns toward the player; 0 never turns.
	private int turnInterval;
	private int moveCount;

	// The heading is one pixel on each axis per call, starting down and right.
	private int headingX = 1;
	private int headingY = 1;

	public Enemy(int x, int y, int width, int height, int turnInterval, int halfWidth, int halfHeight, GameCanvas board) {
		this.x            = x;
		this.y            = y;
		this.width        = width;
		this.height       = height;
		this.turnInterval = turnInterval;
		this.halfWidth    = halfWidth;
		this.halfHeight   = halfHeight;
		this.board = board;
	}

	public final void move(int playerX, int playerY) {
		if(turnInterval != 0 && ++moveCount % turnInterval == 0){
			if(playerX != x) headingX = (playerX < x) ? -1 : 1;
			if(playerY != y) headingY = (playerY < y) ? -1 : 1;
		}

		// The box is width x height from (x - halfWidth, y - halfHeight). Each axis steps only
		// when the column or row it would move into is all open (0); otherwise it bounces.
		int left = x - halfWidth;
		int top  = y - halfHeight;
		int column = (headingX > 0) ? left + width : left - 1;

		if(blocked(column, top, column, top + height - 1)){
			headingX = -headingX;
		} else {
			x += headingX;
			left += headingX;
		}

		int row = (headingY > 0) ? top + height : top - 1;

		if(blocked(left, row, left + width - 1, row)){
			headingY = -headingY;
		} else {
			y += headingY;
		}
	}

	// The edge runs from screen (x1, y1) to (x2, y2). Touching the trail (4) while one is being
	// drawn starts a spark there, unless one already runs.
	private boolean blocked(int x1, int y1, int x2, int y2) {
		boolean blocked = false;

		for(int j = y1; j <= y2; ++j){
			for(int i = x1; i <= x2; ++i){
				short cell = board.gridMap[j - 5][i - 5];

				if(cell == 4 && !board.sparkActive && !board.trailPoints.isEmpty()){
					board.sparkX = i;
					board.sparkY = j;
					board.findPathIndex();
					board.sparkActive = true;
				}
				if(cell != 0){
					blocked = true;
				}
			}
		}
		return blocked;
	}

	public final boolean collides(int playerX, int playerY) {
		return playerX >= x - halfWidth && playerX < x - halfWidth + width
			&& playerY >= y - halfHeight && playerY < y - halfHeight + height;
	}
}

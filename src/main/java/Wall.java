import javax.microedition.lcdui.Graphics;

public final class Wall implements  Fonts{
	public int x;
	public int y;
	public boolean filled;
	public GameCanvas board;

	public Wall(int x, int y, int width, int height, boolean filled, GameCanvas board) {
		this.x      = x;
		this.y      = y;
		this.filled = filled;
		this.board = board;

		// The grid is indexed [y][x], both offset by 5, so width steps the second index and height
		// the first. For example, x=10, y=10, width 2, height 1 sets gridMap[5][5] and gridMap[5][6].
		if(filled){
            for(int i = 0; i < width; ++i){
                for(int j = 0; j < height; ++j){
                    board.gridMap[y - 5 + j][x - 5 + i] = 3;
                }
            }
		}
	}

    public final void paint(Graphics graphics){
        graphics.setColor(0xffffff);
            if(filled){
                graphics.drawImage(x == 95 ? board.redBoxImage : board.blackBoxImage, x, y, Graphics.TOP | Graphics.LEFT);
            }
    }

}

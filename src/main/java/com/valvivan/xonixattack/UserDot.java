/*
 * Drives a player dot across a grid of Cells one cell at a time, recording the trail it leaves
 * over unfilled cells and raising static flags on DeskManager for fill or life loss. moveDot is
 * called repeatedly: when the dot's rectangle lines up with its current cell it advances the grid
 * position, then treats the step as leaving filled ground (beginMoving), crossing open ground
 * (moving) or returning to filled ground (endMoving). Between grid steps it only slides the
 * rectangle. clearPath and pathFill afterwards reset or fill the cells listed in movePath.
 */
package com.valvivan.xonixattack;

import android.content.Context;

import java.util.ArrayList;

public class UserDot extends Dot {

    /**
     * movePath lists trail cells in step order; turnPath holds the start cell plus each corner or
     * edge change; all four lists are replaced on every beginMoving.
     */
    public ArrayList<ArrayCoord> movePath, turnPath, fillPath1, fillPath2;
    /**
     * Set by endMoving to the axis across the last heading: a vertical run gives (1,0), a
     * horizontal run (0,1).
     */
    public int fillAxisX = 0, fillAxisY = 0;
    public boolean moving = false;
    /**
     * Cell held before the latest step; comparing it with the current cell is what decides whether
     * a trail starts, continues or ends.
     */
    public ArrayCoord prevPos;
    public Direction direction;
    public DirectionAxis directionXY;



    public UserDot(int x, int y, Cell[][] data, Context context, DotType type) {
        super(x, y, data, context, type);
        directionX = 0;
        directionY = 0;
        setSpeed(8.0F);
        prevPos = new ArrayCoord(x, y);

    }

    public void setDirection(Direction direction) {
        this.direction = direction;
    }

    /**
     * Called on the first unfilled cell after filled ground, so that cell starts both movePath and
     * turnPath and is flagged as path.
     */
    public void beginMoving(Cell[][] data) {

            movePath = new ArrayList<>();
            turnPath = new ArrayList<>();
            fillPath1 = new ArrayList<>();
            fillPath2 = new ArrayList<>();

            turnPath.add(new ArrayCoord(posX, posY));
            movePath.add(new ArrayCoord(posX, posY));
            data[posX][posY].path = true;
            moving = true;

    }

    public void endMoving(Cell[][] data) {
        moving = false;

        if (direction==Direction.UP || direction==Direction.DOWN) {

            fillAxisX = 1; fillAxisY = 0;

        }
        if (direction==Direction.RIGHT || direction==Direction.LEFT) {

            fillAxisX = 0; fillAxisY = 1;

        }

        // The flag is raised here, not the fill itself; direction is also reset to STOP so the dot
        // halts on the filled cell.
        DeskManager.doFill = true;
        setDirection(Direction.STOP);
        moving = false;
    }

    /**
     * A corner is recorded when a side neighbour's filled state differs from the one beside
     * prevPos, e.g. moving UP with a filled cell right of the previous cell but none right of the
     * current one. Reads posX±1 or posY±1 unguarded, so it relies on trail cells not touching the
     * grid edge.
     */
    public void moving(Cell[][] data) {

            data[posX][posY].path = true;
            movePath.add(new ArrayCoord(posX, posY));
            if (direction==Direction.UP || direction==Direction.DOWN)  {
                if ((!data[posX+1][posY].filled && data[prevPos.posX+1][prevPos.posY].filled) ||
                    (!data[posX-1][posY].filled && data[prevPos.posX-1][prevPos.posY].filled))
                    onTurn();

                if ((data[posX+1][posY].filled && !data[prevPos.posX+1][prevPos.posY].filled) ||
                        (data[posX-1][posY].filled && !data[prevPos.posX-1][prevPos.posY].filled))
                    onTurn();
            }
            if (direction==Direction.RIGHT || direction==Direction.LEFT) {
                if ((!data[posX][posY+1].filled && data[prevPos.posX][prevPos.posY+1].filled) ||
                        (!data[posX][posY - 1].filled && data[prevPos.posX][prevPos.posY - 1].filled))
                    onTurn();

                if ((data[posX][posY+1].filled && !data[prevPos.posX][prevPos.posY+1].filled) ||
                        (data[posX][posY - 1].filled && !data[prevPos.posX][prevPos.posY - 1].filled))
                    onTurn();
            }

    }

    public void onTurn() {
                turnPath.add(new ArrayCoord(posX, posY));
    }

    public boolean isMoving() {
        return (moving);
    }

    /**
     * movePath stays null until the first beginMoving, hence the check.
     */
    public void clearPath(Cell[][] data) {
        if (movePath!=null)
        for (int i =0; i< movePath.size(); i++)
            data[movePath.get(i).posX][movePath.get(i).posY].path = false;
    }

    public void pathFill(Cell[][] data) {
        for (int i =0; i< movePath.size(); i++)
            data[movePath.get(i).posX][movePath.get(i).posY].filled = true;
    }


    public void lifeLost() {
        DeskManager.doLost = true;
        inAttack = true;
        setDirection(Direction.STOP);
    }

    public void moveDot(Cell[][] data) {




        // Grid logic runs only when the pixel rectangle exactly matches the cell's; otherwise the
        // dot just keeps sliding toward its new cell.
        if (cellRect.equals(data[posX][posY].cellRect)) {

            prevPos.posX = posX;
            prevPos.posY = posY;
            switch (direction) {
                case RIGHT : {
                    if (posX!=data.length-1) {
                        posX++;
                        setDirection(1,0);
                        // A switch from vertical to horizontal travel during a trail is stored as
                        // a turn point.
                        if (directionXY!=DirectionAxis.X && isMoving()) {directionXY=DirectionAxis.X; onTurn();}
                    }
                    else {setDirection(Direction.STOP); setDirection(0,0);}}
                    break;
                case LEFT : {
                    if (posX!=0) {
                        posX--;
                        setDirection(-1,0);
                        if (directionXY!=DirectionAxis.X&& isMoving()) {directionXY=DirectionAxis.X; onTurn();}
                    }
                    else {setDirection(Direction.STOP); setDirection(0,0);}}
                    break;
                case UP : {
                    if (posY!=0) {
                        posY--;
                        setDirection(0,-1);
                        if (directionXY!=DirectionAxis.Y&& isMoving()) {directionXY=DirectionAxis.Y; onTurn();}
                    }
                    else {setDirection(Direction.STOP); setDirection(0,0);}}
                    break;
                case DOWN : {
                    if (posY!=data[0].length-1) {
                        posY++;
                        setDirection(0,1);
                        if (directionXY!=DirectionAxis.Y && isMoving()) {directionXY=DirectionAxis.Y; onTurn();}
                    }
                    else {setDirection(Direction.STOP); setDirection(0,0);}}
                    break;
                case STOP : {
                    setDirection(0,0);
                }

            }




            // Stepping onto its own trail costs a life; the rectangle still advances once, and the
            // return skips the filled/unfilled checks below.
            if (data[posX][posY].path && direction!=Direction.STOP) {lifeLost();
            cellRect.set(cellRect.left + (int) (directionX * mSpeed), cellRect.top + (int) (directionY * mSpeed),
                    cellRect.right + (int) (directionX * mSpeed), cellRect.bottom + (int) (directionY * mSpeed)); return;}


            if (data[prevPos.posX][prevPos.posY].filled && !data[posX][posY].filled) {beginMoving(data);}

            if (!data[prevPos.posX][prevPos.posY].filled && !data[posX][posY].filled) moving(data);
            if (!data[prevPos.posX][prevPos.posY].filled && data[posX][posY].filled) endMoving(data);




        }



        // Pixel step per call: with directionX = 1 and speed 8, left and right each grow by 8.
        cellRect.set(cellRect.left + (int) (directionX * mSpeed), cellRect.top + (int) (directionY * mSpeed),
                cellRect.right + (int) (directionX * mSpeed), cellRect.bottom + (int) (directionY * mSpeed));

    }

    public enum Direction {UP, DOWN, RIGHT, LEFT, STOP}

    public enum DirectionAxis {X, Y, NONE}




}

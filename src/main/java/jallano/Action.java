/*
 * A single scripted battle command: a constructor fills the fields its kind reads, and
 * apply(Battle) carries it out on the battle's grids, units, cursor, flags or dialogue state.
 * Fields a constructor does not set stay 0. ActionSequence calls apply on each action in table
 * order once all its conditions match. Every call ends by setting b.mode to 6, including kinds
 * that break out early and kinds with no case.
 */
package jallano;

public class Action {
	//kind=0默认，1调用quitToMenu，2地图指定区域重新绘制，3在指定位置或其相邻空位放置单位，4设置指定英雄的脚本
	//kind=5改变士气，6杀掉英雄，7切换某个开关标记，8将光标移到指定地图位置并对画面重新绘制
	//kind=9播放指定英雄的对话文本，10播放指定文本对话，11增加特定标记，12将光标移到指定英雄并重绘
	//kind=13将英雄位置转移给指定人，14改变英雄士气/HP，15调用gainExp
	byte kind;
	//unit=已控制英雄数组索引,如果为-1,表示所有side为2的英雄；如果为0，表示所有side为1的英雄
	byte unit;
	/**
	 * Meaning depends on kind: the battle result for 1, AI mode for 4, status for 5, flag index
	 * for 7 and 11, text index for 9 and 10, unit index for 12 and 13, experience for 15.
	 */
	byte value;
	/**
	 * Only kind 4 reads it, copying it into the unit's target.
	 */
	byte extra;
	//x=需要绘制指定区域的列位置，或者跳转的列位置
	byte x;
	//y=需要绘制指定区域的行位置，或者跳转的行位置
	byte y;
	//需要绘制的物件层
	byte layer;
	//需要绘制的地图块层
	byte tile;
	
	/**
	 * Form for kind 2: unit, value and extra stay 0.
	 */
	public Action(byte kind,byte x,byte y,byte layer,byte tile)
	{
		this.kind=kind;
		this.x=x;
		this.y=y;
		this.layer=layer;
		this.tile=tile;	
	}
	
	/**
	 * Full form, needed by kind 4, where x, y, layer and tile become the unit's range corners.
	 */
	public Action(byte kind,byte unit,byte value,byte extra,byte x,byte y,byte layer,byte tile)
	{
		this.kind=kind;
		this.unit=unit;
		this.value=value;
		this.extra=extra;
		this.x=x;
		this.y=y;
		this.layer=layer;
		this.tile=tile;	
	}
	
	/**
	 * Unit plus a cell, as kind 3 placement uses it; for kind 14, x carries the hp and y the
	 * status.
	 */
	public Action(byte kind,byte unit,byte x,byte y)
	{
		this.kind=kind;
		this.unit=unit;
		this.x=x;
		this.y=y;
	}
	
	public Action(byte kind,byte unit,byte param)
	{
		this.kind=kind;
		// For kind 8 the two bytes are a cursor x and y rather than a unit and a value.
		if (this.kind==8)
		{
			this.x=unit;
			this.y=param;
		}
		else
		{
			this.unit=unit;
			this.value=param;
		}
	}
	
	/**
	 * Value-only form, enough for kinds 1, 7, 10, 11 and 15.
	 */
	public Action(byte kind,byte param)
	{
		this.kind=kind;
		this.value=param;
	}
	
	public Action()
	{
	}
	
	public void apply(Battle b)
	{
		switch (this.kind)
		{
		case 1:
			b.endBattle(this.value);
			break;
		case 2:
			// The cursor is saved, moved to the cell, a frame is ticked before and after the cell
			// is rewritten, then the cursor goes back.
			byte oldCursorX=b.cursorX;
			byte oldCursorY=b.cursorY;
			b.cursorX=this.x;
			b.cursorY=this.y;
			b.tick(Game.FRAME);
			b.terrainGrid[this.x][this.y]=this.tile;
			b.objectGrid[this.x][this.y]=this.layer;
			// The terrain type is recomputed from the new layer and tile so later checks, such as
			// the type 5 test in kind 3, see the changed cell.
			b.terrainType[this.x][this.y]=b.terrainTypeOf(this.layer, this.tile);
			b.tick(Game.FRAME);
			b.cursorX=oldCursorX;
			b.cursorY=oldCursorY;
			break;
		case 3:
			// Dead units and units with hp 0 or below are not placed.
			if (!b.units[this.unit].alive || b.units[this.unit].hp<=0)
				break;
			// Tries the target cell, then x+1, x-1, y+1 and y-1. Neighbours with terrain
			// type 5 are skipped, but the target itself is not checked. If all of them are taken,
			// the unit is not placed.
			if (b.unitGrid[this.x][this.y]==0)
				b.placeUnit(this.unit, this.x, this.y);
			else if (this.x+1<=b.mapWidth && b.unitGrid[this.x+1][this.y]==0 && b.terrainType[this.x+1][this.y]!=5)
				b.placeUnit(this.unit, (byte) (this.x+1), this.y);
			else if (this.x-1>=1 && b.unitGrid[this.x-1][this.y]==0 && b.terrainType[this.x-1][this.y]!=5)
				b.placeUnit(this.unit, (byte) (this.x-1), this.y);
			else if (this.y+1<=b.mapHeight && b.unitGrid[this.x][this.y+1]==0 && b.terrainType[this.x][this.y+1]!=5)
				b.placeUnit(this.unit, this.x, (byte) (this.y+1));
			else if (this.y-1>=1 && b.unitGrid[this.x][this.y-1]==0 && b.terrainType[this.x][this.y-1]!=5)
				b.placeUnit(this.unit, this.x, (byte) (this.y-1));
			
			break;
		case 4:
			if (!b.units[this.unit].alive)
				break;
			b.units[this.unit].aiMode=this.value;
			b.units[this.unit].target=this.extra;
			b.units[this.unit].rangeX1=this.x;
			b.units[this.unit].rangeY1=this.y;
			b.units[this.unit].rangeX2=this.layer;
			b.units[this.unit].rangeY2=this.tile;
			break;
		case 5:
			b.units[this.unit].status=this.value;
			b.tick(Game.FRAME);
			break;
		case 6:
			// Row and col both 0 mark a unit that is off the map, as kind 13 leaves it, so there
			// is nothing to kill.
			if (b.units[this.unit].row==0 && b.units[this.unit].col==0)
				break;
			b.units[this.unit].die(b);
			b.tick(Game.FRAME);
			break;
		case 7:
			// A toggle, so applying the same kind 7 action twice restores the flag.
			b.unlockedFlags[this.value]=!b.unlockedFlags[this.value];
			break;
		case 8:
			b.cursorX=this.x;
			b.cursorY=this.y;
			b.tick(Game.FRAME);
			break;
		case 9:
			if (!b.units[this.unit].alive)
				break;
			// Mode 5 shows text: subject is the speaking unit and subIndex the text; kind 10 uses
			// subject 0 and waits half as long.
			b.mode=5;
			b.subject=this.unit;
			b.subIndex=this.value;
			b.menuCursor=1;
			b.tick(Game.PAUSE);
			break;
		case 10:
			b.mode=5;
			b.subject=0;
			b.subIndex=this.value;
			b.menuCursor=1;
			b.tick(Game.PAUSE/2);
			break;
		case 11:
			// The increment is followed by updateFlags, which can clamp it: a flag in 9 to 15
			// going from 1 to 2 is set back to 1.
			b.data.flags[this.value]++;
			b.data.updateFlags();
			break;
		case 12:
			// Kind 12 takes its unit index from value, not unit.
			if (b.units[this.value].row==0 && b.units[this.value].col==0)
				break;
			b.cursorX=b.units[this.value].col;
			b.cursorY=b.units[this.value].row; 
			b.tick(Game.FRAME);
			break;
		case 13:
			// unitGrid is indexed [col][row]; unit value takes over the old unit's cell and
			// position, and the old unit is moved to 0,0, which kinds 6 and 12 treat as off the
			// map.
			b.unitGrid[b.units[this.unit].col][b.units[this.unit].row]=this.value;
			b.units[this.value].row=b.units[this.unit].row;
			b.units[this.value].col=b.units[this.unit].col;
			b.units[this.unit].row=0;
			b.units[this.unit].col=0;
			b.tick(Game.FRAME);
			break;
		case 14:
			// An x of 0 or more sets hp exactly, -2 restores maxHp, and other negative values keep
			// hp. A negative y sets morale to that value; a non-negative y keeps it.
			if (this.unit==-1)
			{
				// Unit -1 covers every side 2 unit and 0 every side 1 unit; loops run 1 to
				// unitCount inclusive, so index 0 is never touched.
				for (int i = 1; i <=b.unitCount; i++) {
					if (b.units[i].side==2)
					{
						if (this.x>=0)
							b.units[i].hp=this.x;
						if (this.x==-2)
							b.units[i].hp=b.units[i].maxHp;
						if (this.y<0)
							b.units[i].status=this.y;
						
					}
				}
				
			}
			else if (this.unit==0)
			{
				for (int i = 1; i <=b.unitCount; i++) {
					if (b.units[i].side==1)
					{
						if (this.x>=0)
							b.units[i].hp=this.x;
						if (this.x==-2)
							b.units[i].hp=b.units[i].maxHp;
						if (this.y<0)
							b.units[i].status=this.y;
						
					}
				}
			}
			else
			{
				if (this.x>=0)
					b.units[this.unit].hp=this.x;
				if (this.x==-2)
					b.units[this.unit].hp=b.units[this.unit].maxHp;
				if (this.y<0)
					b.units[this.unit].status=this.y;
			}
			break;
		case 15:
			b.gainExp(this.value);
			break;
		}	
		// Set after every kind, including early breaks.
		b.mode = 6;
	}

}

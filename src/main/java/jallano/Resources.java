/*
 * Holds the game's images, scenario flags, achievements and score, along with unit type and skill
 * tables parsed from bundled resources, and saves and loads them through RMS record stores. The
 * constructor loads images and resets flags, then reads the save; loadGameData copies saved counts
 * into flags 1 to 8 and achievements 95 to 99 into flags 9 to 13, and saveData copies them back.
 * updateFlags keeps those ranges clamped after each change. Card, tile and state images are cut
 * into small frames from strip images, and the draw methods skip frames that were never created.
 */
package jallano;

import com.nokia.mid.ui.DirectUtils;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public class Resources {
	
	//绘图部分--------------------------------------------------------
	
	Image backgroundImage;
	//地图格图象列表
	Image[] tileImages;
	Image [] cardImages;
	//地图格标记图象
	Image tileRed;
	Image tileBlue;
	Image tileGreen;
	Image[] stateImages;
	//道具
	Image[] itemImages;
	//主菜单释放的缓存图象
	Image cachedImage;
	//------------------------------------------------------------------
	
	boolean [] unlocked=new boolean[101];
	/**
	 * Derived from score as score/100+1, so a score of 250 gives level 3.
	 */
	byte level=1;
	
	int score;
	//技能序列，以及个数(下标从1到skillCount)
	Hero [] skills;
	int skillCount;
	//兵种序列，以及个数(下标从1到unitTypeCount)
	LevelTable [] unitTypes;
	int unitTypeCount;
	
	//从父对象调用的属性
	Game engine;
	/**
	 * Frames in the card strip; drawCard uses the last one, index 30, as an overlay.
	 */
	byte imageCount = 31 ;
	
	static byte [] movePoints = new byte []{0,10,10,10,10,10,10,10,10,10,10};

	//地形表
	static byte [][] terrainTable = new byte [][]{
		{0, 0, 0, 0, 0, 0},
		{3, 3, 5, 4, 4, 99},
		{2, 3, 5, 4, 3, 99},
		{3, 3, 5, 4, 4, 99},
		{2, 3, 5, 4, 3, 99},
		{3, 3, 3, 3, 3, 99},
		{4, 4, 4, 4, 4, 99},
		{3, 4, 5, 4, 4, 99},
		{3, 3, 5, 4, 3, 99},
		{3, 4, 5, 3, 4, 99},
		{3, 4, 5, 2, 4, 99},
	};
	
	//剧本标记
	static byte [] flags;
	//一些固定标记
	boolean [] achievements = new boolean[100];
	//存档中的分数
	int savedScore;
	/**
	 * One entry per flag 1 to 8, written to record 2.
	 */
	byte [] savedCounts = new byte [8];
	
	/**
	 * Offset groups: 0 is the cell itself, 1 the four neighbours, 2 the straight cells two away, 3
	 * the diagonals, 4 the straight cells three away, and 5 the eight cells a (1,2) step away.
	 */
	static byte [][][] rangeOffsets=new byte[][][]{{{0,0}},{{-1,0},{1,0},{0,1},{0,-1}},{{-2,0},{2,0},{0,2},{0,-2}},{{-1,-1},{1,1},{-1,1},{1,-1}},
		{{-3,0},{3,0},{0,3},{0,-3}},{{-1,-2},{1,2},{-1,2},{1,-2},{-2,-1},{2,1},{-2,1},{2,-1}}};
		
	/**
	 * True when any of flags 1 to 8 is at least 1; recomputed by updateFlags.
	 */
	boolean hasProgress;
	
	/**
	 * loadImagesAndFlags must come first because it allocates flags, which loadGameData fills. Engine
	 * must be set before loadGameData calls hasRecord.
	 */
	public Resources(Game g)
	{
		loadImagesAndFlags();
		engine=g;
		loadGameData();
	}
	
	/**
	 * Flags 9 to 15 are capped at 1 and flags 1 to 8 at 99, so flags[3]=120 becomes 99 and
	 * flags[10]=3 becomes 1.
	 */
	void updateFlags()
	{
		for (byte i=9;i<=15;i++)
			if (flags[i]>=1)
				flags[i]=1; 
		hasProgress=false;
		for (byte i=1;i<=8;i++)
		{
			if (flags[i]>=99)
				flags[i]=99;
			if (flags[i]>=1)
				hasProgress=true;
		}
			
	
	}
	
	//载入背景与道具图象,并清空标记
	void loadImagesAndFlags()
	{
		try {
			
			loadImages();	
		} catch (IOException e) {
			e.printStackTrace();
	   }

		// Static and sized 16, so indices 1 to 15 are used, index 0 is left alone, and each new
		// Resources resets the flags for all readers.
		flags=new byte [16];
		for (byte i=1;i<=15;i++)
			flags[i]=0;
	}
	
	//载入兵种与技能数据
	void loadResources() throws Exception
	{
		// On first run the bytes of /resource/hero.png are copied into the "CaoCaoHero" store;
		// after that unit types come from its record 1, while skill data is read straight from the
		// resource every time.
		RecordStore store;
		
		//首次运行时将单位数据写入RMS
		if(!engine.hasRecord("CaoCaoHero"))
		{
			InputStream typesIn = this.getClass().getResourceAsStream("/resource/hero.png");
			byte []types = engine.readAll(typesIn);
			store = RecordStore.openRecordStore("CaoCaoHero", true);
			store.addRecord(types, 0, types.length);
			store.closeRecordStore();
			typesIn.close();
		}

		store = RecordStore.openRecordStore("CaoCaoHero", false);
		byte [] record=null;
		record=store.getRecord(1);
		store.closeRecordStore();
		loadUnitTypes(record);
		InputStream skillsIn = this.getClass().getResourceAsStream("/resource/motion.png");
		loadSkillData(skillsIn);
		skillsIn.close();
		skillsIn=null;
		record=null;
		System.gc();
	}
	
	void loadCardImages(boolean [] used) throws  IOException{
		
		cardImages=null;
		System.gc();
		cardImages = new Image[imageCount];
		// Frames that used marks false stay null, which drawCard skips.
		Image tmpImg = Image.createImage("/image/c1.png");
		
		// Frame i of the strip starts at x = i*20, so i=3 is drawn at -60. used needs at least
		// imageCount entries.
		for (byte i = 0; i < imageCount; i++) {
			if (used[i] == false)
				continue;
			cardImages[i] = DirectUtils.createImage(20, 20, 0);
			DirectUtils.getDirectGraphics(cardImages[i].getGraphics())
					.drawImage(tmpImg, -i * 20, 0, Graphics.TOP|Graphics.LEFT, 0);
			System.gc();
	
		}
		tmpImg=null;
		System.gc();	
	}
	
	
	//载入地图格标记与状态图象
	void loadStateImages()throws IOException{
		
		tileRed=null;
		tileBlue=null;
		tileGreen=null;
		System.gc();
		// Frames are 20 pixels wide: red at x 0, blue at 20 and green at 40.
		Image tmpImg =Image.createImage("/image/other.png");
		tileRed=DirectUtils.createImage(20, 20, 0);
		DirectUtils.getDirectGraphics(tileRed.getGraphics()).drawImage(tmpImg, 0, 0, Graphics.TOP|Graphics.LEFT, 0);
		System.gc();	
		tileBlue=DirectUtils.createImage(20, 20, 0);
		DirectUtils.getDirectGraphics(tileBlue.getGraphics()).drawImage(tmpImg, -20, 0, Graphics.TOP|Graphics.LEFT, 0);
		System.gc();	
		tileGreen=DirectUtils.createImage(20, 20, 0);
		DirectUtils.getDirectGraphics(tileGreen.getGraphics()).drawImage(tmpImg, -40, 0, Graphics.TOP|Graphics.LEFT, 0);
		System.gc();	
		
		tmpImg =Image.createImage("/image/state.png");
		// stateImages[0] takes the middle frame and [1] the first; drawStatus uses [1] for positive
		// and [0] for negative.
		stateImages=new Image[3];
		
		stateImages[0]=DirectUtils.createImage(10, 10, 0);
		DirectUtils.getDirectGraphics(stateImages[0].getGraphics()).drawImage(tmpImg, -10, 0, Graphics.TOP|Graphics.LEFT, 0);
		System.gc();
		stateImages[1]=DirectUtils.createImage(10, 10, 0);
		DirectUtils.getDirectGraphics(stateImages[1].getGraphics()).drawImage(tmpImg, 0, 0, Graphics.TOP|Graphics.LEFT, 0);
		System.gc();
		stateImages[2]=DirectUtils.createImage(10, 10, 0);
		DirectUtils.getDirectGraphics(stateImages[2].getGraphics()).drawImage(tmpImg, -20, 0, Graphics.TOP|Graphics.LEFT, 0);
		System.gc();
		
	}
	
	
	//读取存档
	void loadGameData()
	{
		// With no save store, achievements, counts and score all start at zero; otherwise records
		// 1, 2 and 3 hold achievements as one byte each, the eight counts and the score.
		RecordStore r = null;
		
		if (!engine.hasRecord("CaoCaoData"))
		{
			for (byte i = 0; i < 100; i++)
				achievements[i] = false;
			for (byte i = 0; i < 8; i++)
				savedCounts[i] = 0;
			savedScore = 0;
		}
		else
		{
			try
			{
				r = RecordStore.openRecordStore("CaoCaoData", false);
				byte[] b = r.getRecord(1);
				for (byte i = 0; i < 100; i++)
					achievements[i] = b[i] == 1;
				b = null;
				savedCounts = r.getRecord(2);
				b = r.getRecord(3);
				// Only the low two of the four bytes saveData writes are read; the 3000 cap keeps
				// the score within them, e.g. 3000 is stored as 11 and 184, and 11*256+184 gives
				// 3000.
				savedScore = b[2] * 256 + (b[3] & 0xFF);
				b = null;
			}
			catch (Exception e1)
			{
				e1.printStackTrace();
			}
				finally
			{
				try
				{
					r.closeRecordStore();
				}
				catch (Exception e1)
				{
				}
				r = null;
			}
		}
		for (byte i = 1; i <= 8; i++)
			flags[i] = savedCounts[i - 1];
		// Flags 9 to 13 map to achievements 95 to 99; flags 14 and 15 are not loaded.
		for (byte i = 9; i <= 13; i++)
			flags[i] = (achievements[86 + i]) ? (byte) 1 : 0;
		updateFlags();
		score=savedScore;
		level=(byte)(score/100+1);
	}
	
	//解析兵种数据
	void loadUnitTypes(byte [] record) throws Exception
	{
		unitTypes=null;
		System.gc();
	
		int offset=0;
		// Layout: the unit type count as two little-endian bytes, so 0x2C,0x01 gives 300. Then, per
		// type, a length byte, that many big-endian chars and eight stat bytes. Index 0 stays
		// null.
		unitTypeCount=(record[offset] & 0xff) + (record[offset + 1] & 0xff) * 256;
		offset+=2;
		unitTypes = new LevelTable[unitTypeCount+1];
		byte nameLength;
		
		
		//单位数据
		for (int i = 1; i <= unitTypeCount ; i++)
		{
		
			nameLength=record[offset++];
			unitTypes[i]=new LevelTable();
			unitTypes[i].name=new char[nameLength];
			for(int j=0;j<nameLength;j++)
			{
				unitTypes[i].name[j]=
				(char)(record[offset] * 256 + (record[offset + 1] & 0xFF));
				offset += 2;
			}
			unitTypes[i].id=i;
			unitTypes[i].attack=record[offset++];
			unitTypes[i].defense=record[offset++];
			unitTypes[i].intellect=record[offset++];
			unitTypes[i].troopClass=record[offset++];
			// skillIds[0] is not stored in the data; it is the troop class plus 30.
			unitTypes[i].skillIds[0]=(byte)(unitTypes[i].troopClass+30);
			unitTypes[i].skillIds[1]=record[offset++];
			unitTypes[i].skillIds[2]=record[offset++];
			unitTypes[i].skillIds[3]=record[offset++];
			unitTypes[i].skillIds[4]=record[offset++];
			
			System.gc();
		}
	
		System.gc();
	}
	
	//载入地图格图象,第4、5组跳过
	void loadTileImages(boolean [] used) throws IOException
	{
		tileImages=null;
		System.gc();
		
		// 112 slots, eight per sheet: sheet i fills indices i*8 to i*8+7, so sheet 2 frame 3 lands
		// at 19, cut from x -60; used needs 112 entries, and indices 32 to 47 stay null.
		tileImages=new Image[8*14];
		byte j;
		for (byte i=0;i<=13;i++)
		{
			if (i==4 || i==5)
				continue;
			Image tmpImg=Image.createImage("/image/"+i+".png");
			for (j=0;j<8;j++)
			{
				if (used[i*8+j]==false)
					continue;
				tileImages[i*8+j]=DirectUtils.createImage(20, 20, 0);
				DirectUtils.getDirectGraphics(tileImages[i*8+j].getGraphics()).drawImage(tmpImg, -j*20, 0, Graphics.TOP|Graphics.LEFT, 0);
				System.gc();
			}
			tmpImg=null;
			System.gc();
			// Lets other threads run between sheets.
			Thread.yield();
		}
	}

	//读取技能信息
	void loadSkillData(InputStream is)throws IOException {
		
		skills=null;
		System.gc();
		
		// After the count, each skill is a length byte, the name chars, offensive, area and kind
		// bytes, eight range bytes, then eight stat bytes.
		DataInputStream in=new DataInputStream(is);
		
		// The skill count is little-endian too, while readChar reads names big-endian.
		skillCount =in.readUnsignedByte()+256*in.readUnsignedByte() ;
		skills=new Hero[skillCount+1];
		byte nameLength;
		
		for (int i=1;i<=skillCount;i++)
		{
			skills[i]=new Hero();
			nameLength=in.readByte();
			skills[i].nameChars=new char[nameLength];
			for (int j=0;j<nameLength;j++)
				skills[i].nameChars[j]=in.readChar();	
			skills[i].id=(byte)i;
			skills[i].offensive=in.readByte()==1;
			skills[i].area=in.readByte()==1;
			skills[i].kind=in.readByte();
			// Ten slots are allocated but only the first eight are read; the rest stay 0.
			skills[i].rangeGroups=new byte[10];
			for (byte j=0;j<8;j++)
			{
				skills[i].rangeGroups[j]=in.readByte();
			}
			skills[i].bonus=in.readByte();
			skills[i].attackerStat=in.readByte();
			skills[i].potency=in.readByte();
			skills[i].targetStat=in.readByte();
			skills[i].defenseBonus=in.readByte();
			skills[i].divisor=in.readByte();
			skills[i].cost=in.readByte();
			skills[i].linked=in.readByte();
			System.gc();
	
	
		}
		in=null;
		System.gc();
	
	}

	//读取背景图象与道具图像
	void loadImages() throws IOException
	{

		backgroundImage=Image.createImage("/image/background.png");
		// Six 16 by 16 item frames are cut from one strip.
		itemImages = new Image[6];
		System.gc();
		
		Image tmpImg = Image.createImage("/image/item.png");
		for(byte i=0;i<=5 ;i++)
		{
			itemImages[i] = DirectUtils.createImage(16, 16, 0);
			DirectUtils.getDirectGraphics(itemImages[i].getGraphics()).drawImage(tmpImg, -i*16, 0 , Graphics.TOP|Graphics.LEFT, 0);
			System.gc();
		}
	
	}
	
	//记录存档
	void saveData(){

		// Flags are copied back the same way loadGameData read them before anything is written.
		for (byte i = 1; i <= 8; i++)
			savedCounts[i - 1] = flags[i];
		for (byte i = 9; i <= 13; i++)
			achievements[86 + i] = flags[i] > 0;

		// Achievement 0 needs more than 55 of the 100 set, achievements 1 and 2 more than 3 set in
		// 76 to 80 and 81 to 86.
		achievements[0] = countUnlocked() > 55;
		achievements[1] = countRange(76, 80) > 3;
		achievements[2] = countRange(81, 86) > 3;
		if (score > 3000)
			score = 3000;
		savedScore = score;
		RecordStore r = null;
		
		// The three records, ids 1, 2 and 3 as loadGameData reads them, are written over the old
		// ones, so a write that fails leaves the old record in place.
		try
		{
			r = RecordStore.openRecordStore("CaoCaoData", true);
			byte[] b = new byte[100];
			for (byte i = 0; i < 100; i++)
				b[i] =  (byte)(achievements[i]?1:0);
			putRecord(r, 1, b, b.length);
			b = null;
			putRecord(r, 2, savedCounts, 8);
			b = new byte[4];
			b[0] = (byte) ((savedScore >> 24) & 0xFF);
			b[1] = (byte) ((savedScore >> 16) & 0xFF);
			b[2] = (byte) ((savedScore >> 8) & 0xFF);
			b[3] = (byte) ((savedScore >> 0) & 0xFF);
			putRecord(r, 3, b, b.length);
			b = null;
		}
		catch (Exception e3)
		{
		}
		finally
		{
			try
			{
				r.closeRecordStore();
				RecordStore.openRecordStore("CaoCaoData", false)
						.closeRecordStore();
			}
			catch (Exception e4)
			{
			}
			r = null;
		}
	}

	// Writes record id over the store's own, or adds it (taking that id) where the store has none.
	static void putRecord(RecordStore r, int id, byte[] b, int length) throws Exception
	{
		// Ids below the next record id are treated as existing: with records 1 to 3 the next id is
		// 4, so id 3 is overwritten, while a new store has next id 1, so id 1 is added and
		// receives id 1.
		if (id < r.getNextRecordID())
			r.setRecord(id, b, 0, length);
		else
			r.addRecord(b, 0, length);
	}

	/**
	 * Both ends are inclusive, so 76 to 80 counts five entries.
	 */
	byte countRange(int start,int end)
	{
		byte count=0;
		for (int i=start;i<=end;i++)
		{
			if (achievements[i]==true)
				count++;
		}
		return count;	
	}
	
	byte countUnlocked(){
		return countRange(0,99);
	}
	//绘制一个处于特殊状态时的图象,overlay表示叠加的标记,n为图片编号
	void drawCard(Graphics g,byte n,byte overlay,int dx,int dy)
	{
		// Frames left null by loadCardImages are skipped.
		if (cardImages[n] == null)
			return;
		g.drawImage(cardImages[n],dx,dy,Graphics.TOP|Graphics.LEFT);
		// Index 30 is overlaid on an even overlay with no null check, so it must be loaded.
		// stateImages[2] is added on multiples of 3; frame 6 gets both.
		if (overlay%2==0)
			g.drawImage(cardImages[30], dx, dy,Graphics.TOP|Graphics.LEFT);
		if (overlay%3==0)
			g.drawImage(stateImages[2], dx, dy+10,Graphics.TOP|Graphics.LEFT);
	}

	//根据status的正负绘制对应的状态标记
	void drawStatus(Graphics g,byte status,int x,int y)
	{
		// The marker is drawn 10 pixels right of x; a status of 0 draws nothing.
		if (status == 0)
			return;

		if (status > 0)
			g.drawImage(stateImages[1], x + 10, y,Graphics.TOP|Graphics.LEFT);
		if (status < 0)
			g.drawImage(stateImages[0], x + 10, y,Graphics.TOP|Graphics.LEFT);
	}
	
	void drawTile(Graphics g,byte n,byte n2,byte tileSign,int dx,int dy)
	{

		// n is drawn first and n2 over it, each skipped when null; then tileSign 1 adds the red
		// marker and 2 the blue, while tileGreen is not used here.
		if (tileImages[n]!=null)
			g.drawImage(tileImages[n], dx, dy,Graphics.TOP|Graphics.LEFT);
		if (tileImages[n2]!=null)
			g.drawImage(tileImages[n2], dx, dy,Graphics.TOP|Graphics.LEFT);

		if (tileSign==1)
			g.drawImage(tileRed, dx 	, dy  ,Graphics.TOP|Graphics.LEFT	);
		
		if (tileSign==2)
			g.drawImage(tileBlue, dx 	, dy , Graphics.TOP|Graphics.LEFT );
	}
	
}

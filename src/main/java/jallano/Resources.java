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
	Image[] heroImages;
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
	byte level=1;
	
	int score;
	//英雄序列，以及个数(下标从1到heroCount)
	Hero [] heroes;
	int heroCount;
	//单位序列，以及个数(下标从1到unitCount)
	LevelTable [] units;
	int unitCount;
	
	//从父对象调用的属性
	Game engine;
	byte imageCount = 31 ;
	
	static byte [] costTable = new byte []{0,10,10,10,10,10,10,10,10,10,10};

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
	byte [] savedCounts = new byte [8];
	
	static byte [][][] moveOffsets=new byte[][][]{{{0,0}},{{-1,0},{1,0},{0,1},{0,-1}},{{-2,0},{2,0},{0,2},{0,-2}},{{-1,-1},{1,1},{-1,1},{1,-1}},
		{{-3,0},{3,0},{0,3},{0,-3}},{{-1,-2},{1,2},{-1,2},{1,-2},{-2,-1},{2,1},{-2,1},{2,-1}}};
		
	boolean hasProgress;
	
	/**
	 * loadSaveData must come first because it allocates flags, which loadGameData fills. Engine
	 * must be set before loadGameData calls hasRecord.
	 */
	public Resources(Game g)
	{
		loadSaveData();
		engine=g;
		loadGameData();
	}
	
	/**
	 * Flags 9 to 15 at 1 or more become 1, and flags 1 to 8 are capped at 99. Any of flags 1 to 8
	 * at 1 or more sets hasProgress. Index 0 is untouched.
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
				hasProgress=true;;
		}
			
	
	}
	
	//载入背景与道具图象,并清空标记
	void loadSaveData()
	{
		try {
			
			loadImages();	
		} catch (IOException e) {
			e.printStackTrace();
	   }

		flags=new byte [16];
		for (byte i=1;i<=15;i++)
			flags[i]=0;
	}
	
	//载入单位与英雄数据
	void loadResources() throws Exception
	{
		RecordStore tmpF;
		
		//首次运行时将单位数据写入RMS
		if(!engine.hasRecord("CaoCaoHero"))
		{
			// The resource bytes are copied into the record store only on the first run; after
			// that, record 1 is always read from the store.
			InputStream tmpF2 = this.getClass().getResourceAsStream("/resource/hero.png");
			byte []tmpB2 = engine.readAll(tmpF2);
			tmpF = RecordStore.openRecordStore("CaoCaoHero", true);
			tmpF.addRecord(tmpB2, 0, tmpB2.length);
			tmpF.closeRecordStore();
			tmpF2.close();
		}

		tmpF = RecordStore.openRecordStore("CaoCaoHero", false);
		byte [] tmpB=null;
		tmpB=tmpF.getRecord(1);
		tmpF.closeRecordStore();
		loadUnits(tmpB);
		InputStream tmpF3 = this.getClass().getResourceAsStream("/resource/motion.png");
		loadHeroes(tmpF3);
		tmpF3.close();
		tmpF3=null;
		tmpB=null;
		System.gc();
	}
	
	void loadCardImages(boolean [] tiles) throws  IOException{
		
		cardImages=null;
		System.gc();
		cardImages = new Image[imageCount];
		Image tmpImg = Image.createImage("/image/c1.png");
		
		// Frame i of the strip starts at x = i*20, so i=3 is drawn at -60. tiles needs at least
		// imageCount entries.
		for (byte i = 0; i < imageCount; i++) {
			if (tiles[i] == false)
				continue;
			cardImages[i] = DirectUtils.createImage(20, 20, 0);
			DirectUtils.getDirectGraphics(cardImages[i].getGraphics())
					.drawImage(tmpImg, -i * 20, 0, 20, 0);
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
		Image tmpImg =Image.createImage("/image/other.png");
		tileRed=DirectUtils.createImage(20, 20, 0);
		DirectUtils.getDirectGraphics(tileRed.getGraphics()).drawImage(tmpImg, 0, 0, 20, 0);
		System.gc();	
		tileBlue=DirectUtils.createImage(20, 20, 0);
		DirectUtils.getDirectGraphics(tileBlue.getGraphics()).drawImage(tmpImg, -20, 0, 20, 0);
		System.gc();	
		tileGreen=DirectUtils.createImage(20, 20, 0);
		DirectUtils.getDirectGraphics(tileGreen.getGraphics()).drawImage(tmpImg, -40, 0, 20, 0);
		System.gc();	
		
		tmpImg =Image.createImage("/image/state.png");
		// stateImages[0] takes the middle frame and [1] the first; drawDelta uses [1] for positive
		// and [0] for negative.
		stateImages=new Image[3];
		
		stateImages[0]=DirectUtils.createImage(10, 10, 0);
		DirectUtils.getDirectGraphics(stateImages[0].getGraphics()).drawImage(tmpImg, -10, 0, 20, 0);
		System.gc();
		stateImages[1]=DirectUtils.createImage(10, 10, 0);
		DirectUtils.getDirectGraphics(stateImages[1].getGraphics()).drawImage(tmpImg, 0, 0, 20, 0);
		System.gc();
		stateImages[2]=DirectUtils.createImage(10, 10, 0);
		DirectUtils.getDirectGraphics(stateImages[2].getGraphics()).drawImage(tmpImg, -20, 0, 20, 0);
		System.gc();
		
	}
	
	
	//读取存档
	void loadGameData()
	{
		RecordStore r = null;
		
		// Records are read by id: 1 holds 100 achievement bytes, 2 the eight counts, and 3 a
		// four-byte score.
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
				savedScore = 0;
				// Only the low two bytes are used: 0x0B,0xB8 gives 11*256+184 = 3000. saveData
				// caps the score at 3000 so it fits.
				savedScore = b[2] * 256 + (short) ((short) b[3] & 0xFF);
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
		// Flags 9 to 13 map to achievements 95 to 99; saveData writes them back the same way.
		for (byte i = 9; i <= 13; i++)
			flags[i] = (achievements[86 + i]) ? (byte) 1 : 0;
		updateFlags();
		score=savedScore;
		// A score of 250 gives level 3.
		level=(byte)(score/100+1);
	}
	
	//解析单位数据
	void loadUnits(byte [] tmpB) throws Exception
	{
		units=null;
		System.gc();
	
		int offset=0;
		// Layout: the unit count as two little-endian bytes, so 0x2C,0x01 gives 300. Then, per
		// unit, a length byte, that many big-endian chars and eight stat bytes. Index 0 stays
		// null.
		unitCount=(short)((short) tmpB[offset] & 0xff) + (short) ((short) tmpB[offset + 1] & 0xff) * 256;
		offset+=2;
		units = new LevelTable[unitCount+1];
		byte tmpLength;
		
		
		//单位数据
		for (int i = 1; i <= unitCount ; i++)
		{
		
			tmpLength=tmpB[offset++];
			units[i]=new LevelTable();
			units[i].name=new char[tmpLength];
			for(int j=0;j<tmpLength;j++)
			{
				units[i].name[j]=
				(char)((char)(tmpB[offset] * 256) + (char)(tmpB[offset + 1] & 0xFF));
				offset += 2;
			}
			units[i].exp=i;
			units[i].attack=tmpB[offset++];
			units[i].defense=tmpB[offset++];
			units[i].growth=tmpB[offset++];
			units[i].moveClass=tmpB[offset++];
			// stats[0] is not stored in the data; it is range plus 30.
			units[i].stats[0]=(byte)(units[i].moveClass+30);
			units[i].stats[1]=tmpB[offset++];
			units[i].stats[2]=tmpB[offset++];
			units[i].stats[3]=tmpB[offset++];
			units[i].stats[4]=tmpB[offset++];
			
			System.gc();
		}
	
		System.gc();
	}
	
	//载入地图格图象,第4、5组跳过
	void loadHeroImages(boolean [] unlocked) throws IOException
	{
		heroImages=null;
		System.gc();
		
		// Frame j of image i goes to index i*8+j, so image 2 frame 3 goes to 19. Groups 4 and 5
		// (indices 32 to 47) stay null. The array passed in must reach index 111.
		heroImages=new Image[8*14];
		byte j;
		for (byte i=0;i<=13;i++)
		{
			if (i==4 || i==5)
				continue;
			Image tmpImg=Image.createImage("/image/"+i+".png");
			for (j=0;j<8;j++)
			{
				if (unlocked[i*8+j]==false)
					continue;
				heroImages[i*8+j]=DirectUtils.createImage(20, 20, 0);
				DirectUtils.getDirectGraphics(heroImages[i*8+j].getGraphics()).drawImage(tmpImg, -j*20, 0, 20, 0);
				System.gc();
			}
			tmpImg=null;
			System.gc();
			Thread.yield();
		}
	}

	//读取英雄信息
	void loadHeroes(InputStream tmpF)throws IOException {
		
		heroes=null;
		System.gc();
		
		DataInputStream tmpF2=new DataInputStream(tmpF);
		
		// The hero count is little-endian too, while readChar reads names big-endian.
		heroCount =tmpF2.readUnsignedByte()+256*tmpF2.readUnsignedByte() ;
		heroes=new Hero[heroCount+1];
		byte tmpLength;
		
		for (int i=1;i<=heroCount;i++)
		{
			heroes[i]=new Hero();
			tmpLength=tmpF2.readByte();
			heroes[i].nameChars=new char[tmpLength];
			for (int j=0;j<tmpLength;j++)
				heroes[i].nameChars[j]=tmpF2.readChar();	
			heroes[i].effect=(byte)i;
			heroes[i].melee=tmpF2.readByte()==1?true:false;
			heroes[i].area=tmpF2.readByte()==1?true:false;
			heroes[i].kind=tmpF2.readByte();
			// Only eight abilities are read, so entries 8 and 9 stay 0.
			heroes[i].values=new byte[10];
			for (byte j=0;j<=8-1;j++)
			{
				heroes[i].values[j]=tmpF2.readByte();
			}
			heroes[i].bonus=tmpF2.readByte();
			heroes[i].range=tmpF2.readByte();
			heroes[i].potency=tmpF2.readByte();
			heroes[i].targetIndex=tmpF2.readByte();
			heroes[i].defenseBonus=tmpF2.readByte();
			heroes[i].divisor=tmpF2.readByte();
			heroes[i].cost=tmpF2.readByte();
			heroes[i].linked=tmpF2.readByte();
			System.gc();
	
	
		}
		tmpF2=null;
		System.gc();
	
	}

	//读取背景图象与道具图像
	void loadImages() throws IOException
	{

		backgroundImage=Image.createImage("/image/background.png");
		itemImages = new Image[6];
		System.gc();
		
		Image tmpImg = Image.createImage("/image/item.png");
		for(byte i=0;i<=5 ;i++)
		{
			itemImages[i] = DirectUtils.createImage(16, 16, 0);
			DirectUtils.getDirectGraphics(itemImages[i].getGraphics()).drawImage(tmpImg, -i*16, 0 , 20, 0);
			System.gc();
		}
	
	}
	
	//记录存档
	void saveData(){

		for (byte i = 1; i <= 8; i++)
			savedCounts[i - 1] = flags[i];
		for (byte i = 9; i <= 13; i++)
			achievements[86 + i] = flags[i] > 0;

		// countUnlocked includes index 0, so this uses the previous value of achievements[0].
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
		if (id < r.getNextRecordID())
			r.setRecord(id, b, 0, length);
		else
			r.addRecord(b, 0, length);
	}

	byte countRange(int start,int end)
	{
		byte tmpCount=0;
		for (int i=start;i<=end;i++)
		{
			if (achievements[i]==true)
				tmpCount++;
		}
		return tmpCount;	
	}
	
	byte countUnlocked(){
		return countRange(0,99);
	}
	//绘制一个处于特殊状态时的图象,frames表示帧数,n为图片编号
	void drawCard(Graphics g,byte n,byte frames,int dx,int dy)
	{
		if (cardImages[n] == null)
			return;
		g.drawImage(cardImages[n],dx,dy,Graphics.TOP|Graphics.LEFT);
		// Index 30 is overlaid on even frames with no null check, so it must be loaded.
		// stateImages[2] is added on multiples of 3; frame 6 gets both.
		if (frames%2==0)
			g.drawImage(cardImages[30], dx, dy,Graphics.TOP|Graphics.LEFT);
		if (frames%3==0)
			g.drawImage(stateImages[2], dx, dy+10,Graphics.TOP|Graphics.LEFT);
	}

	//根据state的正负绘制对应的状态标记
	void drawDelta(Graphics g,byte state,int x,int y)
	{
		if (state == 0)
			return;

		if (state > 0)
			g.drawImage(stateImages[1], x + 10, y,Graphics.TOP|Graphics.LEFT);
		if (state < 0)
			g.drawImage(stateImages[0], x + 10, y,Graphics.TOP|Graphics.LEFT);
	}
	
	/**
	 * n2 is drawn over n. tileSign 1 adds the red mark, 2 the blue one, and any other value adds
	 * none.
	 */
	void drawTile(Graphics g,byte n,byte n2,byte tileSign,int dx,int dy)
	{

		if (heroImages[n]!=null)
			g.drawImage(heroImages[n], dx, dy,Graphics.TOP|Graphics.LEFT);
		if (heroImages[n2]!=null)
			g.drawImage(heroImages[n2], dx, dy,Graphics.TOP|Graphics.LEFT);

		if (tileSign==1)
			g.drawImage(tileRed, dx 	, dy  ,Graphics.TOP|Graphics.LEFT	);
		
		if (tileSign==2)
			g.drawImage(tileBlue, dx 	, dy , Graphics.TOP|Graphics.LEFT );
	}
	
}

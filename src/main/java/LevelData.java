/**
 * 游戏加载数据读取类
 */
public final class LevelData {

    /**
     * 存放关卡数据
     */
    private static Layers data = new Layers();
    
    /**
     * 关卡是否加载的标志位
     */
    private static boolean loaded = false;
    
    /**
     * 存放关卡数据的内部数据
     */
	static final class Layers {
		/**
		 * Every field starts at the value clear() assigns, so a cleared Layers matches a new one;
		 * the arrays stay null until readSegment fills them.
		 */
		public int frameIndex = -1;
        public short[][] heightMap = null;
        public short[] rowData = null;
        public short[] colData = null;
        public int cursor = -1;
		/**
		 * Both bounds stay at Short.MAX_VALUE unless segment types 5 and 6 supply them.
		 */
		public short minValue = Short.MAX_VALUE;
		public short maxValue = Short.MAX_VALUE;
		public short[][] grid = null;
		public short[][] pathLayer = null;
		public short[][] wallLayer = null;
		public short[][] floorLayer = null;
		public short[][] ceilLayer = null;
		public short[][] lightLayer = null;
		public short[] indexList = null;
		public short[][] faceLayer = null;
		public short[][] bodyLayer = null;
		/**
		 * Filled by segment type 14.
		 */
		public int count = 0;
		public short[][] extraLayer = null;
		
		public final void clear() {
			frameIndex = -1;
			heightMap = null;
			rowData = null;
			colData = null;
			cursor = -1;
			minValue = Short.MAX_VALUE;
			maxValue = Short.MAX_VALUE;
			grid = null;
			pathLayer = null;
			wallLayer = null;
			floorLayer = null;
			ceilLayer = null;
			lightLayer = null;
			indexList = null;
			faceLayer = null;
			bodyLayer = null;
			count = 0;
			extraLayer = null;
		}
	}
    
    /**
     * 取得游戏关卡数据
     * @return  游戏关卡数据
     */
    public static Layers getData() {
    	// Returns null until the first loadLevel() finishes; after that it returns the same shared
    	// object, which later loads refill.
    	if (!loaded){
    		return null;
    	}
    	return data;
    }
    
    /**
     * 加载关卡
     * @param   regionIdx   加载级别
     * @throws  java.lang.Exception
     */
    public static void loadLevel(int regionIdx) throws Exception {
        // Cleared first, so any field whose segment type is absent from the new file keeps its
        // default.
        data.clear();
        byte[] bytes = null;
		//按关卡编号取得已加载的资源数据
        switch (regionIdx) {
            case 0:
                bytes = (byte[]) ResourceLoader
						.getLoadedObject(2);
                break;
            case 1:	
                bytes =  (byte[]) ResourceLoader
						.getLoadedObject(3);
                break;
            case 2:
				bytes =  (byte[]) ResourceLoader
						.getLoadedObject(4);
                break;
            case 3:
				bytes =  (byte[]) ResourceLoader
						.getLoadedObject(11);
                break;
            case 4:
				bytes =  (byte[]) ResourceLoader
						.getLoadedObject(5);
                break;
            case 5:
				bytes =  (byte[]) ResourceLoader
						.getLoadedObject(6);
                break;
            case 6:	
				bytes =  (byte[]) ResourceLoader
						.getLoadedObject(7);
				break;
            case 7:
				bytes =  (byte[]) ResourceLoader
						.getLoadedObject(12);
                break;
            case 8:	
				bytes =  (byte[]) ResourceLoader
						.getLoadedObject(8);
				break;
            case 9:
				bytes =  (byte[]) ResourceLoader
						.getLoadedObject(9);
                break;
            case 10:
				bytes =  (byte[]) ResourceLoader
						.getLoadedObject(10);
                break;
            case 11:
				bytes =  (byte[]) ResourceLoader
						.getLoadedObject(13);
                break;
        }
		//使用SegmentLoader类加载Map数据
		SegmentLoader loader = new LevelFileLoader();
		loader.levelData = new LevelData();
		loader.load(bytes);
		loaded = true;
    }
    
    //获得按键键盘键值
    public static int keyCharFor(final int sectionIdx) {
        // Returns a character code from '1' (49) to '4' (52) for the index's group. Example: index
        // 7 is in group 3 and gives 52; an unknown index gives -1.
        switch(groupFor(sectionIdx)) {
            case 0:
                return 49;
            case 1:
                return 50;
            case 2:
                return 51;
            case 3:
                return 52;
            default:
                return -1;
        }
    }
    
    //获取组别，每组长度包括3个
    public static int groupFor(final int idx) {
        // Group 0 holds 0, 1 and 2; group 1 holds 4, 5 and 6; group 2 holds 8, 9 and 10; group 3
        // holds 3, 7 and 11; any other index gives -1.
        switch(idx) {
            case 0:
            case 1:
            case 2:
                return 0;
            case 3:
            case 11: 
            case 7:
                return 3;
            case 4:
            case 5:
            case 6:	
                return 1;
            case 8:
            case 9:
            case 10:
                return 2;
            default:
                return -1;
        }
    }
    
    //读取地图的类型索引数据
     public final void readSegment(final SegmentHeader segment) throws Exception {
        final int id = segment.type;
        // Each segment type fills one field of the shared data; a repeated type overwrites the
        // earlier value.
        switch (id) {
            case 0:
                data.heightMap = SegmentLoader.readShortGrid(segment);
                break;
            case 1:
            	data.grid = SegmentLoader.readShortGrid(segment);
                break;
            case 2:
            	data.floorLayer = SegmentLoader.readShortGrid(segment);
                break;
            case 3:
            	data.pathLayer = SegmentLoader.readShortGrid(segment);
                break;
            case 4:
            	data.wallLayer = SegmentLoader.readShortGrid(segment);
                break;
            case 5:
            	data.minValue = SegmentLoader.readValue(segment);
                break;
            case 6:
            	data.maxValue = SegmentLoader.readValue(segment);
                break;
            case 7:
                // Types 7 and 8 are read, but their values are not kept.
                SegmentLoader.readShortGrid(segment);
                break;
            case 8:
                SegmentLoader.readShortRow(segment);
                break;
            case 9:
            	data.ceilLayer = SegmentLoader.readShortGrid(segment);
                break;
            case 10:
            	data.lightLayer = SegmentLoader.readShortGrid(segment);
                break;
            case 11:
            	data.indexList = SegmentLoader.readShortRow(segment);
                break;
            case 12:
            	data.faceLayer = SegmentLoader.readShortGrid(segment);
                break;
            case 13:
            	data.bodyLayer = SegmentLoader.readShortGrid(segment);
                break;
            case 14:
            	data.count = SegmentLoader.readValue(segment);
                break;
            case 15:
            	data.rowData = SegmentLoader.readShortRow(segment);
                break;
            case 16:
            	data.colData = SegmentLoader.readShortRow(segment);
                break;
            case 17:
            	data.extraLayer = SegmentLoader.readShortGrid(segment);
                break;
            default:
                // Any type outside 0..17 aborts the load with an exception that names the type.
                throw new Exception(new StringBuffer()
						.append("Unknown segment type:").append(id)
						.toString());
        }
    }
}

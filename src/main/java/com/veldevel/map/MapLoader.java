/*
 * Builds a Map from a map directory on external storage. loadMap first has loadYaml fill the
 * resolution and origin from the .yaml file. It then parses a binary PGM (P5) header and its pixel
 * bytes from the .pgm file into the same object. Both methods are synchronized static, so they
 * share the class lock, and loadYaml runs while loadMap already holds it. Any format or I/O
 * problem in the image gives null, while a missing yaml file just leaves those fields unset.
 */
package com.veldevel.map;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

public class MapLoader {
    /**
     * 读取地图文件
     */
    public synchronized static Map loadMap(String mapName) {
        //获取地图文件
        File file = new File("/sdcard/map/"+mapName+"/"+mapName+".pgm");
        // Without the image no Map is built, and the yaml file is not read in that case.
        if (!file.exists()) {
            return null;
        }

        //初始化Map对象
        Map map = new Map();

        //获取地图配置文件
        loadYaml(mapName,map);

        //转换为输入流
        DataInputStream in = null;
        try {
            in = new DataInputStream(new FileInputStream(file));
            char c1 = (char) in.readByte();
            char c2 = (char) in.readByte();
            //地图文件头
            if (c1 != 'P' || c2 != '5') {
                return null;
            }
            // The single byte after the magic number is skipped unchecked, so exactly one
            // separator byte is expected there.
            in.readByte(); //换行'\n'

            char ch = (char) in.readByte();
			
			/*忽略注释格式
			 */
            if (ch == '#') {
                // Only one comment line, starting right after that separator, is skipped; the
                // first byte of the following line becomes ch.
                do {
                    ch = (char) in.readByte();
                } while (ch != '\n' && ch != '\r');
                ch = (char) in.readByte();
            }

            if (ch < '0' || ch > '9') {
                return null;
            }

            //获取宽度
            int width = 0;
            // Digits accumulate in base ten, and the loop leaves ch on the first non-digit, which
            // counts as the consumed separator.
            do {
                width = width * 10 + ch - '0';
                ch = (char) in.readByte();
            } while (ch >= '0' && ch <= '9');

            // Example header "P5", newline, "4 3", newline, "255", newline: width stops at the
            // space, this read takes '3', height becomes 3, then maxValue is 255, giving 12 pixel
            // bytes.
            ch = (char) in.readByte();

            if (ch < '0' || ch > '9') {
                return null;
            }

            //获取高度
            int height = 0;
            do {
                height = height * 10 + ch - '0';
                ch = (char) in.readByte();
            } while (ch >= '0' && ch <= '9');

            ch = (char) in.readByte();
            if (ch < '0' || ch > '9') {
                // Unlike the earlier checks this throws, but the catch below turns it into the
                // same null result.
                throw new IOException("file error");
            }

            //获取最大值(占位)
            int maxValue = 0;
            do {
                maxValue = maxValue * 10 + ch - '0';
                // The byte that ends maxValue is consumed here, so the pixel data is read starting
                // from the very next byte.
                ch = (char) in.readByte();
            } while (ch >= '0' && ch <= '9');

            //获取地图数据
            byte[] data = new byte[width * height];
            // readFully blocks until exactly width times height bytes, one per pixel, have been
            // read, or end of file throws.
            in.readFully(data);
            map.setData(data);
            map.setWidth(width);
            map.setHeight(height);
            return map;
        } catch (IOException e) {
            e.printStackTrace();
            // End of file inside the header or the pixel data throws EOFException, an IOException,
            // so it also ends here.
            return null;
        } finally {
            // Runs on every exit, including the early null returns, so the stream is closed in
            // each case.
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }


    /**
     * 加载yaml
     */
    private synchronized static void loadYaml(String mapName, Map map) {
        //地图配置文件
        File file = new File("/sdcard/map/" + mapName + "/" + mapName + ".yaml");
        if (!file.exists()) {
            return;
        }

        //创建读取器
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
            String lineString;
            while ((lineString = reader.readLine()) != null) {
                // A line such as "resolution: 0.05" splits into key and value, and
                // Float.parseFloat ignores the leading space.
                String[] kv = lineString.split(":");
                if (kv[0].equals("resolution")) {
                    float resolution = Float.parseFloat(kv[1]);
                    map.setResolution(resolution);
                } else if (kv[0].equals("origin")) {
                    String tmp = kv[1];
                    // For "origin: [-10.0, -5.5, 0.0]" the value is " [-10.0, -5.5, 0.0]".
                    // Dropping its first two characters and its last one leaves "-10.0, -5.5,
                    // 0.0".
                    tmp = tmp.substring(2, tmp.length() - 1);
                    String[] p = tmp.split(",");
                    float x = Float.parseFloat(p[0]);
                    float y = Float.parseFloat(p[1]);
                    float z = Float.parseFloat(p[2]);
                    map.setPx(x);
                    map.setPy(y);
                    map.setPz(z);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (null != reader){
                    reader.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}

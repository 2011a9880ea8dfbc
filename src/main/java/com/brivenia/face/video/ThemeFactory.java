/*
 * Turns a theme folder path into a ThemeItem. Folder names theme1 to theme9, except theme5, map to
 * built-in settings. Any other number reads the settings from an infor.ts file in the sticker
 * theme folder. Any failure yields null.
 */
package com.brivenia.face.video;

import android.content.Context;

import com.brivenia.face.video.helpers.FileUtils;
import com.brivenia.face.video.model.ThemeItem;

import java.io.File;

public class ThemeFactory {
    public static ThemeItem createThemeFromPath(Context context, String link){
        String fileName = (new File(link)).getName();
        // Only the last path segment counts: .../theme7 gives "7" and index 7. If the remainder is
        // not a number, parseInt throws and the method returns null.
        String number = fileName.replace("theme","");
        ThemeItem theme = null;
        try{
            int index = Integer.parseInt(number);
            if(index == 1){
                // Arguments follow createTheme's order: name, path, fps, timeAni, numberFrame,
                // durationVideo. For example, Effect 7 uses 8 fps, timeAni 120, 10 frames and
                // durationVideo 7.
                theme = new ThemeItem("Effect 1",link,10,5,175,7);
            }
            else if(index == 2){
                theme = new ThemeItem("Effect 2",link,10,5,175,7);
            }
            else if(index == 3){
                theme = new ThemeItem("Effect 3",link,10,5,175,7);
            }
            else if(index == 4){
                theme = new ThemeItem("Effect 4",link,4,200,175,7);
            }
            else if(index == 6){
                theme = new ThemeItem("Effect 6",link,25,30,46,7);
            }
            else if(index == 7){
                theme = new ThemeItem("Effect 7",link,8,120,10,7);
            }
            else if(index == 8){
                theme = new ThemeItem("Effect 8",link,5,200,5,7);
            }
            else if(index == 9){
                theme = new ThemeItem("Effect 9",link,3,270,25,7);
            }
            else{
                String inforStr = FileUtils.readText(context,StoragePaths.getStickerThemeDir(context) + "/" + fileName + "/infor.ts");
                // The file is expected as name:fps:timeAni:numberFrame:durationVideo, e.g.
                // Name:12:100:30:7. Fewer fields or a non-number throws, and the empty catch
                // leaves theme null.
                String[] infor = inforStr.split(":");
                String name = infor[0];
                int fps = Integer.parseInt(infor[1]);
                int timeAni = Integer.parseInt(infor[2]);
                int numberFrame = Integer.parseInt(infor[3]);
                int durationVideo = Integer.parseInt(infor[4]);
                theme = new ThemeItem(name,link,fps, timeAni, numberFrame, durationVideo);
            }
        }
        catch (Exception e){
        }
        return theme;
    }
    /**
     * Builds a ThemeItem straight from the given values, with no folder-name lookup.
     */
    public static ThemeItem createTheme(String name, String path, int fps, int timeAni, int numberFrame, int durationVideo){
        ThemeItem theme = new ThemeItem(name,path,fps, timeAni, numberFrame, durationVideo);
        return theme;
    }
}

/*
 * Builds ffmpeg command lines for three steps: an image sequence into a 640x640 clip, one or two
 * animated sticker frame sequences over a video, and a video muxed with an audio track. The
 * overlay builder maps each sticker's on-screen size and position into a 640-pixel frame using
 * MenuActivity.screenWidth. For the left sticker it reads frame rate, duration and frame folder
 * from AppState.selected, and for the right sticker from AppState.pending. The first two builders
 * return the whole command as one string inside a list; the mux builder returns separate
 * arguments.
 */
package com.brivenia.face.video;

import android.graphics.PointF;
import android.util.Log;

import com.brivenia.face.video.views.StickerView;

import java.util.ArrayList;

public class FfmpegCommands {

    /**
     * Each image lasts interval seconds (input rate 1/interval) and the output is resampled to 5
     * fps. For example, interval 3 with images 0..9 gives a 30-second clip. Numbering must start
     * at 0.
     */
    public static ArrayList<String> buildImageSequenceCommand(int interval, String inputImageDir, String outputFile) {
        String command = "-framerate 1/"+interval+" -start_number 0 -i "+ inputImageDir +" -vcodec mpeg4 -q:v 1 -r 5 -preset ultrafast -pix_fmt yuv420p -vf scale=640x640 "+outputFile;
        final ArrayList<String> list = new ArrayList<>();
        list.add(command);
        return list;
    }

    /**
     * Rotates notCenter about center by minus rotation degrees. With center (0,0), point (10,0)
     * and rotation 90, the angle is -π/2, giving (0,-10) up to float rounding.
     */
    public static PointF rotatePoint(PointF notCenter, PointF center, float rotation) {
        return new PointF((float) ((notCenter.x -  center.x) * Math.cos(- rotation * Math.PI / 180) -
                (notCenter.y - center.y) * Math.sin(- rotation * Math.PI / 180) + center.x),
                (float) ((notCenter.x -  center.x) * Math.sin( - rotation * Math.PI / 180) +
                        (notCenter.y - center.y) * Math.cos( - rotation * Math.PI / 180) + center.y));

    }

    public static ArrayList<String>  buildOverlayCommand(final String inputVideo, final StickerView leftStickerView, final StickerView rightStickerView, final String outputFile){
        ArrayList<String> list = new ArrayList<String>();
        String overlayCommand = "-i " + inputVideo;

        // Sizes default to 640 and positions to 0. They change only when the matching sticker view
        // and AppState entry are both present.
        int bigSize = 640;
        float posX = 0, posY = 0;
        float posXRight = 0, posYRight = 0;
        int rightSize = bigSize;

        if(leftStickerView != null && AppState.selected != null) {
            float width = leftStickerView.getWidth(), height = leftStickerView.getHeight();

            float m[] = new float[9];
            // In an Android Matrix value array, index 2 is the x translation and index 5 the y
            // translation, so these give the sticker's offset in screen pixels.
            leftStickerView.getMatrix().getValues(m);
            float transY = m[5];
            float transX = m[2];

            // The overlay size comes from the width alone, treating the sticker as a square, and
            // is scaled into the 640 frame. For example, a 540-pixel-wide sticker on a 1080-pixel
            // screen becomes 540*640/1080 = 320.
            float newWidth = width * leftStickerView.getScale() / leftStickerView.baseScale;
            float newHeight = height * leftStickerView.getScale() / leftStickerView.baseScale;
            bigSize = (int)(newWidth * 640 / MenuActivity.screenWidth);

            posX = (int)(transX * 640 / MenuActivity.screenWidth);
            posY = (int)(transY * 640 / MenuActivity.screenWidth);
            float rotation = leftStickerView.getRotation();
            // Three corners of the square are rotated about its top-left. The smallest x and
            // smallest y over the four corners give the top-left of the rotated square's bounding
            // box, where the rotate filter's enlarged output (rotw/roth) is then placed.
            PointF center = new PointF(posX, posY);
            PointF temp1 = new PointF(posX + bigSize, posY);
            PointF temp2 = new PointF(posX + bigSize, posY + bigSize);
            PointF temp3 = new PointF(posX, posY + bigSize);
            PointF newTemp1 = rotatePoint(temp1, center, rotation);
            PointF newTemp2 = rotatePoint(temp2, center, rotation);
            PointF newTemp3 = rotatePoint(temp3, center, rotation);
            PointF newLeft = center;
            if(newLeft.x > newTemp1.x) newLeft = newTemp1;
            if(newLeft.x > newTemp2.x) newLeft = newTemp2;
            if(newLeft.x > newTemp3.x) newLeft = newTemp3;
            posX = newLeft.x;
            PointF newTop = center;
            if(newTop.y > newTemp1.y) newTop = newTemp1;
            if(newTop.y > newTemp2.y) newTop = newTemp2;
            if(newTop.y > newTemp3.y) newTop = newTemp3;
            posY = newTop.y;

            // The left sticker's frames become input 1: link/d%d.png, looped, limited to
            // durationVideo seconds at fps frames per second.
            overlayCommand += " -loop 1 -t " + AppState.selected.durationVideo +" -r "+AppState.selected.fps+" -i " + AppState.selected.link + "/d%d.png";
            Log.d("xxxx", bigSize + ";" + bigSize + ";" + posX +";" + posYRight);
        }

        // Same mapping for the right sticker. It becomes input 2 when a left sticker is present
        // and input 1 otherwise, which matches the stream labels used below.
        if(rightStickerView != null && AppState.pending != null) {
            float width = rightStickerView.getWidth(), height = rightStickerView.getHeight();

            float m[] = new float[9];
            rightStickerView.getMatrix().getValues(m);
            float transY = m[5];
            float transX = m[2];

            float newWidth = width * rightStickerView.getScale() / rightStickerView.baseScale;
            float newHeight = height * rightStickerView.getScale() / rightStickerView.baseScale;
            rightSize = (int)(newWidth * 640 / MenuActivity.screenWidth);

            posXRight = (int)(transX * 640 / MenuActivity.screenWidth);
            posYRight = (int)(transY * 640 / MenuActivity.screenWidth);
            float rotation = rightStickerView.getRotation();
            PointF center = new PointF(posXRight, posYRight);
            PointF temp1 = new PointF(posXRight + rightSize, posYRight);
            PointF temp2 = new PointF(posXRight + rightSize, posYRight + rightSize);
            PointF temp3 = new PointF(posXRight, posYRight + rightSize);
            PointF newTemp1 = rotatePoint(temp1, center, rotation);
            PointF newTemp2 = rotatePoint(temp2, center, rotation);
            PointF newTemp3 = rotatePoint(temp3, center, rotation);
            PointF newLeft = center;
            if(newLeft.x > newTemp1.x) newLeft = newTemp1;
            if(newLeft.x > newTemp2.x) newLeft = newTemp2;
            if(newLeft.x > newTemp3.x) newLeft = newTemp3;
            posXRight = newLeft.x;
            PointF newTop = center;
            if(newTop.y > newTemp1.y) newTop = newTemp1;
            if(newTop.y > newTemp2.y) newTop = newTemp2;
            if(newTop.y > newTemp3.y) newTop = newTemp3;
            posYRight = newTop.y;

            overlayCommand += " -loop 1 -t " + AppState.pending.durationVideo +" -r "+AppState.pending.fps+" -i " + AppState.pending.link + "/d%d.png";
        }

        if((leftStickerView != null && AppState.selected != null)) {
            String cmd2 = overlayCommand;
            // A 640x640 nullsrc canvas is the base. The main video, scaled to height 640 with an
            // even width, is drawn at (0,0) with shortest=1, so the output ends with the video.
            cmd2 += " -filter_complex nullsrc=size=640x640[base];[0:v]" + "setpts=PTS-STARTPTS,scale=-2:640[upperleft];[1:v]";

            // The sticker is scaled to height bigSize and its sample aspect is reset. It is then
            // rotated by the negated view angle on a fully transparent fill, with the output box
            // enlarged to fit so its corners are not clipped.
            String cmd3 = "setpts=PTS-STARTPTS," + "scale=-2:" + bigSize + ",setsar=1" + ",rotate=-"+leftStickerView.getRotation()+"*PI/180:c=black@0:ow=rotw(-"+leftStickerView.getRotation()+"*PI/180):oh=roth(-"+leftStickerView.getRotation()+"*PI/180)";
            cmd2 += cmd3 + "[upperright];";

            if(rightStickerView != null && AppState.pending != null) {
                cmd2 += "[2:v]";

                String cmd4 = "setpts=PTS-STARTPTS,scale=-2:" + rightSize + ",setsar=1" + ",rotate=-"+rightStickerView.getRotation()+"*PI/180:c=black@0:ow=rotw(-"+rightStickerView.getRotation()+"*PI/180):oh=roth(-"+rightStickerView.getRotation()+"*PI/180)";
                cmd2 += cmd4 + "[top];";
                // The overlays chain base, video, left sticker and right sticker. shortest=0 on
                // the sticker overlays means a sticker ending does not end the output, and the
                // audio stream is copied unchanged.
                cmd2 += "[base][upperleft]overlay=shortest=1:x=" + "0" + ":y=" + "0" + "[tmp1];[tmp1][upperright]overlay=shortest=0:x=" + posX + ":y=" + posY +"[tmp2];[tmp2][top]overlay=shortest=0:x=" + posXRight +":y=" + posYRight + " -vcodec mpeg4 -q:v 1 -acodec copy " + outputFile;
            }
            else {
                cmd2 += "[base][upperleft]overlay=shortest=1:x=" + "0" + ":y=" + "0" + "[tmp1];[tmp1][upperright]overlay=shortest=0:x=" + posX + ":y=" + posY + " -vcodec mpeg4 -q:v 1 -acodec copy " + outputFile;
            }

            list.add(cmd2);
        }
        else if(rightStickerView != null && AppState.pending != null) {
            String cmd2 = overlayCommand;
            String cmd3 = "scale=-2:" + rightSize;

            // With no left sticker, bigSize is still 640, so canvas and video scaling match the
            // two-sticker case. The right sticker is input 1 here.
            cmd2 += " -filter_complex nullsrc=size=" + bigSize + "x" + bigSize + "[base];[0:v]" + "setpts=PTS-STARTPTS,scale=-2:" + bigSize + "[upperleft];[1:v]";

            String cmd4 = "setpts=PTS-STARTPTS,scale=-2:" + rightSize + ",setsar=1" + ",rotate=-"+rightStickerView.getRotation()+"*PI/180:c=black@0:ow=rotw(-"+rightStickerView.getRotation()+"*PI/180):oh=roth(-"+rightStickerView.getRotation()+"*PI/180)";
            cmd2 += cmd4 + "[upperright];";
            cmd2 += "[base][upperleft]overlay=shortest=1:x=" + "0" + ":y=" + "0" + "[tmp1];[tmp1][upperright]overlay=shortest=0:x=" + posXRight + ":y=" + posYRight + " -vcodec mpeg4 -q:v 1 -acodec copy " + outputFile;

            list.add(cmd2);
        }
        else {
            // When neither sticker applies, null is returned rather than an empty list, so callers
            // must check for null.
            list = null;
        }
        return list;
    }

    /**
     * The video stream is copied and the audio is encoded to AAC. -strict -2 allows the aac
     * encoder where ffmpeg marks it experimental. When the audio is longer, -shortest trims the
     * output to the video; a shorter audio is looped (-stream_loop, an input option, so it stands
     * before the audio's -i) and -shortest ends it with the video.
     */
    public static String[] buildMuxCommand(final String videoFile, final String audioFile, final String outputFile, long videoDuration, long audioDuration){
        String[] command;

        // Equal durations take the looping branch. For example, video 10 and audio 25 run without
        // a loop and -shortest stops at 10; audio 4 is looped and also ends at 10. -map 0:0 and
        // 1:0 take the first stream of each input.
        if (audioDuration > videoDuration) {
            command = new String[]{"-i", videoFile, "-i", audioFile,
                    "-acodec", "aac", "-vcodec", "copy", "-map", "0:0", "-map", "1:0", "-strict", "-2", "-shortest",
                    outputFile};
        }
        else {
            command = new String[]{"-i", videoFile, "-stream_loop", "-1", "-i", audioFile,
                    "-acodec", "aac", "-vcodec", "copy", "-map", "0:0", "-map", "1:0", "-strict", "-2", "-shortest",
                    outputFile};
        }
        return command;
    }
}

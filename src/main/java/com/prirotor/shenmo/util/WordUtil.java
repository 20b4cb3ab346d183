/*
 * Parses a downloaded rich-text string into segments and plain text, then rebuilds it as a
 * SpannableString with a size and color per segment. setWordUtil must run first. It fills wordList
 * with the raw segments and allWordStr with their joined text. getSpannableStringWord then lays
 * its spans over allWordStr, using offsets summed from those same segments.
 */
package com.prirotor.shenmo.util;

import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;

import java.util.ArrayList;

public class WordUtil {

	
    /**
     * Raw segments in input order, with their "^" fields still included; cleared on each
     * setWordUtil call.
     */
    public ArrayList<String> wordList = new ArrayList<String>();
	public String allWordStr = "";

    /************************************
     * 各段以<c>分隔, 格式: 颜色^字体大小^文字, <t>表示换行
     * 颜色索引从1开始
     */
	public void setWordUtil(String downLoadStr) {
		// Newline markers become "\n" before splitting, so each one counts as one character in
		// both allWordStr and the span offsets.
		downLoadStr = downLoadStr.replaceAll("<t>","\n");
		allWordStr = "";
		wordList.clear();
        String []downLoadArray = downLoadStr.split("<c>");
        String fields[];
        String addStr;
        int downlength = downLoadArray.length;
        for(int i = 0;i < downlength;i++){
        	String segment = downLoadArray[i];
        	// Empty pieces, such as the one before a leading "<c>", are skipped.
        	if(segment.length() == 0)continue;
        	if(segment.lastIndexOf(segment) == -1){
        		addStr = segment;
        	}else{
        		// The visible text is the last "^" field: "2^14^Hi" adds "Hi", while a plain "Hi"
        		// has one field and adds itself.
        		fields = segment.split("\\^");
            	addStr = fields[fields.length - 1];
        	}
        	wordList.add(segment);
        	allWordStr += addStr;
        }
	}

	
	public ArrayList<String> getWordList() {
		return this.wordList;
	}

	public SpannableString getSpannableStringWord() {
		 ColorUtil colorUtil = new ColorUtil();
		 colorUtil.initColorUtil();
		 SpannableString msp = new SpannableString(allWordStr);
		 int size;
		 int colorIndex;
		 int colorRGB;
		 String wordText;
		 String wordStr;
		 String curStr = "";
		 String[] wordData;
		 for(int i = 0;i < wordList.size();i++){
			 wordStr = wordList.get(i);
			 
			 //表示是有颜色的字
			 wordData = wordStr.split("\\^");
			 // A segment containing "^" must have at least three fields (color, size, text). For
			 // "1^20^Hi" after a plain "ab", both spans cover offsets 2 to 4, sized 20 dip and
			 // colored with getRGB(0).
			 if(wordData.length > 1){
				 size 		= Integer.parseInt(wordData[1]);
				 colorIndex = Integer.parseInt(wordData[0]);
				 wordText = wordData[2];
				 // A size or color index of zero or below leaves that attribute unset.
				 if(size > 0){
					 msp.setSpan(new AbsoluteSizeSpan(size, true), curStr.length(), curStr.length() + wordText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				 }
				 
				 if(colorIndex > 0){
					 colorRGB = colorUtil.getRGB(colorIndex - 1);
					 msp.setSpan(new ForegroundColorSpan(colorRGB), curStr.length(), curStr.length() + wordText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				 }
			 }else{
				 wordText = wordStr;
			 }
			 // Plain segments add no span but still advance the offset.
			 curStr += wordText;
		 }
		 return msp;
	}
	public String getAllWord(){
		return this.allWordStr;
	}
	
	/**
	 * Replaces only the text; wordList keeps its old segments, so spans built afterwards use
	 * offsets from those segments.
	 */
	public void setAllWrod(String allWrod) {
		this.allWordStr = allWrod;
	}
	
}

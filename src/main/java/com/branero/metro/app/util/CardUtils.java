package com.branero.metro.app.util;

import android.annotation.SuppressLint;
import android.nfc.Tag;
import android.os.Build;

/**
 * Helpers for reading card ids.
 */
public class CardUtils {
	
	@SuppressLint("NewApi")
	public static String getIdFromNFCTag(Tag tag) {
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD_MR1){
			return null;
		}else{
			byte[] nfcId= tag.getId();
			long cardId=0l;
			long multi=1l;
			
			// Tag id bytes are read as an unsigned little-endian number
			for(int i=0;i<nfcId.length;i++){
				// Masking with 0xFF makes each byte unsigned. For example bytes {0x01, 0x02} give
				// 1 + 2*256 = 513. More than 8 bytes overflows the long.
				cardId += (0xFFL & nfcId[i]) * multi;
				multi *=256l;
			}
			
			return cardId+"";
		}
	}

	public static CardKind getCardKind(String id){//TODO: improve detection (read from nfc tag?)
		return CardKind.MOBILIS;
	}
	
	public enum CardKind{UNKNOWN, MOBILIS}
}

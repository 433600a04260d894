/*
 * Builds product records from a skin string array in which each entry is a colon-separated line,
 * and checks whether a speaker list file is bundled as an asset. Each entry passes from parseList
 * to parseProduct, which fills fields by position and hands the sixth part to parseResourceIds to
 * map names to resource ids.
 */
package com.galsaza.view.pagesmsccontent.easylink.direct_ez_android_o.model;

import android.content.res.AssetManager;

import com.skin.SkinResourcesID;
import com.skin.SkinResourcesUtils;
import com.galsaza.app.WAApplication;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ProductInfo {
	public String productName;
	public String modelName;
	public String firmwareVersion;
	public String iconName;
	public String description;
	public List<Integer> resourceIds;
	
	/**
	 * Returns an empty list, never null, when the array is missing or empty; entries that parse to
	 * null (null or empty strings) are skipped.
	 */
	public static List<ProductInfo> parseList(String str) {
		String[] productsArray = SkinResourcesUtils.getStringArray(str);
		
		List<ProductInfo> list = new ArrayList<ProductInfo>();
		
		if(productsArray == null || productsArray.length == 0) return list;

		for(int i = 0; i < productsArray.length; ++i) {
			ProductInfo product = parseProduct(productsArray[i]);
			
			if(product != null) {
				list.add(product);
			}
		}

		return list;
	}

	/**
	 * Parses a colon-separated entry; the sixth part is a comma-separated list of resource names.
	 */
	private static ProductInfo parseProduct(String str) {
		ProductInfo product = null;
		
		if(str == null || str.length() == 0) return product;
		
		// Parts are assigned by index, so "A:B" sets productName "A" and modelName "B" and leaves
		// the other fields null; parts after the sixth are ignored.
		String[] elements = str.split(":");
		
		if(elements != null) {
			product = new ProductInfo();
			
			for(int i = 0; i < elements.length; ++i) {
				if(i == 0) {
					product.productName = elements[i];
				} else if(i == 1) {
					product.modelName = elements[i];
				} else if(i == 2) {
					product.firmwareVersion = elements[i];
				} else if(i == 3) {
					product.iconName = elements[i];
				} else if(i == 4) {
					product.description = elements[i];
				} else if(i == 5) {
					product.resourceIds = parseResourceIds(elements[i]);
				}
			}
		}
		
		return product;
	}

	private static List<Integer> parseResourceIds(String str) {
		List<Integer> ids = null;
		
		// Returns null rather than an empty list, so callers must handle a null resourceIds.
		if(str == null || str.length() == 0) return ids;
		
		String[] idsArray = str.split(",");
		
		if(idsArray != null && idsArray.length > 0) {
			ids = new ArrayList<Integer>();
			
			for(int i = 0; i < idsArray.length; ++i) {
				// The ids keep the same order as the names in the entry.
				ids.add(SkinResourcesID.getResourceId(idsArray[i]));
			}
		}
		
		return  ids;
	}
	
	public static boolean hasSpeakerListAsset() {
		boolean has = false;
		
		AssetManager assetManager = WAApplication.instance.getAssets();
		
		try {
			// Only the asset root is listed, not subfolders; on IOException the trace is printed
			// and false is returned.
			String[] files = assetManager.list("");
			
			if(files != null) {
                int i = 0;
                 while( i< files.length ) {
					if(files[i].equals("speakerlist.json")) {
						has = true;
						break;
					}i++;
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return has;
	}
}

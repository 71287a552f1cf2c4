/*
 * Loads an inspection's ordered list of stages from a plist file whose root element is an array of
 * stage dictionaries. The path constructor parses the file at once, while the other constructor
 * takes an existing list. Parse and I/O failures are printed and swallowed, so the object keeps
 * whatever stages were added before the failure.
 */
package com.bramerix.mobileinspect.app.mi.data.model.plist;

import com.bramerix.mobileinspect.app.mi.util.longevitysoft.android.xml.plist.domain.Array;
import com.bramerix.mobileinspect.app.mi.util.longevitysoft.android.xml.plist.domain.Dict;
import com.bramerix.mobileinspect.app.mi.util.longevitysoft.android.xml.plist.domain.PListObject;
import com.bramerix.mobileinspect.app.mi.util.plist2.CdemoPlistParser;
import com.bramerix.mobileinspect.app.mi.util.plist2.exceptions.PlistParsingException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Structure implements Serializable
{

	List<Stage> stagesArray;
	String path;
	private static final long serialVersionUID = 7331704127104922263L;

	/**
	 * Takes a raw List, so its elements are not checked to be Stage instances.
	 */
	public Structure(List stagesArray, String path)
	{
		this.stagesArray = stagesArray;
		this.path = path;
	}

	public Structure(String path)
	{
		this.path = path;
		// The list must exist before setupStagesArray runs, since that method only appends to it.
		this.stagesArray = new ArrayList<Stage>();
		this.setupStagesArray();
	}

	private void setupStagesArray()
	{
		File file = new File(path);
		try
		{
			CdemoPlistParser plistParser = new CdemoPlistParser(
					new FileInputStream(file));

			Array rootarray = plistParser.getArrayRootElement();
			// A missing root array leaves the stage list empty rather than failing.
			if (rootarray != null)
			{
				for (PListObject dict : rootarray)
				{
					Stage stage = new Stage((Dict) dict);
					this.stagesArray.add(stage);
				}
			}

		}
		catch (IllegalStateException e)
		{
			// Exceptions are only printed; construction still completes with a possibly partial or
			// empty list.
			e.printStackTrace();
		}
		catch (FileNotFoundException e)
		{
			e.printStackTrace();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		catch (PlistParsingException e)
		{
			e.printStackTrace();
		}
	}

	public List<Stage> getStagesArray()
	{
		return stagesArray;
	}

	public void setStagesArray(List<Stage> stagesArray)
	{
		this.stagesArray = stagesArray;
	}

	public String getPath()
	{
		return path;
	}

	public void setPath(String path)
	{
		this.path = path;
	}

}

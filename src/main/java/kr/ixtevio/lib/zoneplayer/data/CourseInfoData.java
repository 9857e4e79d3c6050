package kr.ixtevio.lib.zoneplayer.data;

import java.io.Serializable;

public class CourseInfoData implements Serializable {
	
	/**
	 * Fixed serial version; changing a field's type without bumping it can break reading of
	 * previously serialized objects.
	 */
	private static final long serialVersionUID = 1L;
	
	public String		courseURL;
    public String		userID; 
    public String		siteID;
    public int			courseSeq;
    public String		courseID;
    public String		courseName;
    public String		teacherName;
    public String		endTime;
    public boolean		isCert		= false;
    public String		remainTime;
    
    /**
     * Numeric counterpart of remainTime; the two are separate fields and nothing here keeps them
     * in step.
     */
    public int			intRemainTime;
    
    public String		courseImagePath;
    /**
     * Minus one means no drawable resource is set, so a path or default image is used instead.
     */
    public int			courseImageResID	= -1;
    
    public boolean 		noLecture;
}

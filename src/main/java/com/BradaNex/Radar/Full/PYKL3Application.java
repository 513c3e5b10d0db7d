package com.BradaNex.Radar.Full;

import android.app.Application;

import com.BradaNex.Sql.GisSqlManager;
import com.BradaNex.Sql.SqlManager;

/** The application object: RadarMain hands its databases here for the screens that have no RadarMain. */
public class PYKL3Application extends Application
{
	public SqlManager mSQL;
	public GisSqlManager mgissql;
}

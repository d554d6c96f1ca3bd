/*
 * Lets the user view and change three integer entries in another app's shared-preferences XML file
 * on a rooted device. On each resume, read_file("lecture") parses that file into the three edit
 * boxes and sets flags that decide whether the bullet and explosive boxes are enabled. The OK
 * button runs read_file("modif") to rebuild the whole file text with the edited values, writes it
 * to external storage, copies it over the original through an su shell, and then deletes the
 * external copy. The fields version, texte and path_complet carry state from one step to the next,
 * so the steps must run in that order.
 */
package com.elmeren.rbtrainer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.MalformedURLException;

public class rbtrainer extends Activity {
	
	private static final String TAG = "rb trainer";
	/**
	 * fichier is checked first; when it is absent, fichier_free is used without checking that it
	 * exists.
	 */
	public static String fichier = "/data/data/com.magicwach.rdefense/shared_prefs/AndroidDefense.xml";
	public static String fichier_free = "/data/data/com.magicwach.rdefense_free/shared_prefs/AndroidDefense.xml";
	public static String busy_path = "/system/xbin/busybox";
	
	EditText edit_points,edit_bullets,edit_explosives;
	Button bt_ok;
	
	/**
	 * The exist_ flags are set to 1 while reading and never reset to 0, so once an entry has been
	 * seen its box stays enabled for the life of the activity.
	 */
	int lespoints=0,exist_bullets=0,exist_explosives=0;
	/**
	 * not is the text put in a disabled box, texte accumulates the file text, and path_complet
	 * names the external copy once ecrit_to_sd has run.
	 */
	String path_complet="",version="",texte="",not="0";



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
		 
	    edit_points = findViewById(R.id.edit_points);
	    edit_bullets = findViewById(R.id.edit_bullets);
	    edit_explosives = findViewById(R.id.edit_explosives);
	    bt_ok = findViewById(R.id.bt_ok);
	    
	    bt_ok.setOnClickListener(click_ok);
       
    }
    
    public void onResume()
    {
    	super.onResume();
    	Log.d(TAG,"onResume() debut");
    	    	
    	// This only warns the user; the file is read whether or not the binary is found.
    	test_busy();

    	read_file("lecture");    	
    	
    	// enable or disable tageted bullets and explosives
    	if(exist_bullets==0)
    	{
    		edit_bullets.setEnabled(false);
    		edit_bullets.setText(not);
    	}
    	else
    	edit_bullets.setEnabled(true);
    	
    	if(exist_explosives==0)
    	{
    		edit_explosives.setEnabled(false);
    		edit_explosives.setText(not);
    	}
    	else
    	edit_explosives.setEnabled(true);    	
    }
    
    
 // read, display and save the file in memory
    boolean read_file(String operation)
    {
    	Log.d(TAG,"read_file: "+operation);
    	// Reset so that texte holds the lines from this pass only.
    	texte="";
    	BufferedReader in=null;
		try 
		{ 
			// determine version of RB and the correspondant file to edit
			File f = new File(fichier);
			// version also picks the destination that copy_file overwrites.
			if(f.exists())
			version="pay";
			else
			{
				f = new File(fichier_free);
				version="free";
			}
			Log.d(TAG,"version: "+version);
			
		    in = new BufferedReader(new FileReader(f));
		      
		    
		    
			while (true) 
			{
				String str = in.readLine(); 	 // On lit une ligne
				if (str == null) break; 		 // Fin du fichier, on arrete de lire

				Log.d(TAG,"str="+str);
				
				// In this mode every line is copied unchanged except the three matched lines,
				// which are rebuilt as new int elements holding the box values. A non-numeric box
				// throws NumberFormatException, which is caught below, so the method returns false
				// and the save chain stops.
				if(operation.equals("modif"))
				{
				String points = edit_points.getText().toString();
				
				// Matching uses contains, so the whole matching line is replaced by the rebuilt
				// element.
				if(str.contains("ADRewardPoints"))
					 texte+="<int name=\"ADRewardPoints\" value=\""+Integer.parseInt(points)+"\" />"+"\n";
				else if(str.contains("Stronger Bullets"))
				{
					 // The box shows the stored value plus one, so one is taken off again: a box
					 // showing 3 writes value="2".
					 texte+="<int name=\"ADReward:Stronger Bullets\" value=\""+ (Integer.parseInt(edit_bullets.getText().toString())-1) +"\" />"+"\n";    //  -1 car on a +1 pour affichage	
				}
				else if(str.contains("Stronger Explosives"))
					texte+="<int name=\"ADReward:Stronger Explosives\" value=\""+ (Integer.parseInt(edit_explosives.getText().toString())-1) +"\" />"+"\n";  //  -1 car on a +1 pour affichage
				
				else 
					 texte+=str+"\n";
				}
				
				if(operation.equals("lecture"))
				{
					if(str.contains("ADRewardPoints"))
					{
						// Takes the text between the first value=" and the next quote: for <int
						// name="ADRewardPoints" value="150" />, tab[1] starts with 150" and
						// tab2[0] is 150.
						String[] tab=str.split("value=\"");
						String[] tab2=tab[1].split("\"");
						edit_points.setText(""+tab2[0]);
					}
					if(str.contains("Stronger Bullets"))
					{
						String[] tab=str.split("value=\"");
						String[] tab2=tab[1].split("\"");
						// A stored value of 2 is displayed as 3.
						edit_bullets.setText(""+(Integer.parseInt(tab2[0])+1));  // +1 pour affichage
						exist_bullets=1;
					}
					if(str.contains("Stronger Explosives"))
					{
						String[] tab=str.split("value=\"");
						String[] tab2=tab[1].split("\"");
						edit_explosives.setText(""+(Integer.parseInt(tab2[0])+1));  // +1 pour affichage
						exist_explosives=1;
					}
					
				  	texte+=str+"\n";
				}
			 }
		     // True only when the whole file was read; each caught exception shows a message and
		     // falls through to return false.
		     return true;

		    } 
		    catch (MalformedURLException m){ Log.d(TAG,"read_file MalformedURLException: "+m);} 
			catch (IOException e) 
			{
				Log.d(TAG,"read_file IOException: "+e);
				Toast.makeText(this,"IOException: "+e,Toast.LENGTH_LONG).show(); 
			} 
			catch (NumberFormatException e) 
			{
				Log.d(TAG,"read_file NumberFormatException: "+e);
				Toast.makeText(this,"NumberFormatException: "+e,Toast.LENGTH_LONG).show(); 
			} 
			finally
			{
				// The reader is closed on every path, including after an exception.
				try { if(in!=null) in.close(); } catch (IOException e) {}
			}
			return false;
    }
    
    
    View.OnClickListener click_ok = new View.OnClickListener()
    {
		public void onClick(View v)
		{
			// The && chain short-circuits, so each step runs only if all earlier steps returned
			// true.
			boolean ok=read_file("modif")  // reecrit tout le fichier en modifiant ce qu'il faut
				&& ecrit_to_sd()		// ecrit le fichier resultant sur la sd
				&& copy_file();		// copie le fichier sur la sd dans le bon repertoire de RB
			// Deletion runs even when an earlier step failed, using whatever path_complet holds
			// from the last ecrit_to_sd call.
			efface_file();		// effacer le fichier de la sd
			if(ok)
			Toast.makeText(rbtrainer.this,"Done !",Toast.LENGTH_LONG).show();  // message confirmation
		}
    };
    
 // met les donnees au bon endroit     
    boolean copy_file()
    {
    	Log.d(TAG,"copy_file()");
        try 
        {
			// Commands written to the shell's standard input run with root rights, which lets cp
			// write into the other app's private data directory.
			Process process = Runtime.getRuntime().exec("su");
			DataOutputStream os = new DataOutputStream(process.getOutputStream());
			DataInputStream osRes = new DataInputStream(process.getInputStream());
	        if(version.equals("pay"))
			{
	        	Log.d(TAG,"copy_file() pay");
				os.writeBytes("cp "+path_complet+" /data/data/com.magicwach.rdefense/shared_prefs/AndroidDefense.xml\n");
			}
	        if(version.equals("free"))
			{
	        	Log.d(TAG,"copy_file() free");
	        	os.writeBytes("cp "+path_complet+" /data/data/com.magicwach.rdefense_free/shared_prefs/AndroidDefense.xml\n");
				
			}
	        
	        os.flush();
	        // Sending exit lets the shell end, so that waitFor below can return.
	        os.writeBytes("exit\n");  
	        
	        os.flush();
	        // waitFor blocks the UI thread until the shell exits; only exit status 0 counts as
	        // success, and any other status is shown to the user.
	        int exit=process.waitFor();
	        process.destroy();
	        if(exit==0) return true;
	        Toast.makeText(this,"copy_file() su exit: "+exit,Toast.LENGTH_LONG).show();
			    	
	        
		} 
        catch (IOException e) 
		{
        	Toast.makeText(this,"copy_file() IOException: "+e,Toast.LENGTH_LONG).show(); 
        	Log.d(TAG,"copy_file() IOException: "+e); 
		} 
        catch (InterruptedException e) 
		{
        	Toast.makeText(this,"copy_file() InterruptedException: "+e,Toast.LENGTH_LONG).show(); 
        	Log.d(TAG,"copy_file() InterruptedException: "+e); 
		} 
        return false;
    }
    
    boolean ecrit_to_sd()
    { 	 		
    	Log.d(TAG,"ecrit_to_sd()");
    	
		try 
		{
			String sdpath=Environment.getExternalStorageDirectory().getAbsolutePath();	
			// path_complet is set here and later read by copy_file and efface_file.
			path_complet=sdpath+"/AndroidDefense.xml";
			Log.d(TAG,"nom_complet="+path_complet);
			
			FileOutputStream fOut = new FileOutputStream(path_complet);  
			OutputStreamWriter osw = new OutputStreamWriter(fOut); 
			// Writes the text built by the most recent read_file call, which is the "modif" pass
			// when called from click_ok.
			osw.write(texte, 0, texte.length());   	// ecrit le texte dans le fichier
			osw.flush(); 
			osw.close();
			return true;
		} 
		catch (MalformedURLException m){ Log.d(TAG,"ecrit_to_sd() MalformedURLException: "+m); } 
		catch (IOException e) { Log.d(TAG,"ecrit_to_sd() IOException: "+e); Toast.makeText(this,"ecrit_to_sd() IOException: "+e,Toast.LENGTH_LONG).show();}	
    	return false;
    }
    
    void efface_file() 
    {
    	Log.d(TAG,"efface_file()");
    	File file = new File(path_complet);
        file.delete();  
    }
    
 // verifie si busybox est installe, sinon alerte l utilisateur
    void test_busy() 
    {
    		// Only the presence of a file at busy_path is checked, not whether it runs.
    		File file_busy = new File(busy_path);
       		if(file_busy.exists())
       		Toast.makeText(this,"Busybox installed",Toast.LENGTH_LONG).show();
       		else
       		{
       			Toast.makeText(this,"Busybox NOT installed, please install !!",Toast.LENGTH_LONG).show();
       			AlertDialog.Builder alertbox = new AlertDialog.Builder(this);
       			
       			alertbox.setPositiveButton("Ok install now", new DialogInterface.OnClickListener()
       			{		 
       				public void onClick(DialogInterface dialog, int which)
       				{
       					//lance le market ou se situe busybox
       					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=stericson.busybox"))); 	 
       					dialog.dismiss(); 
       				}    			
       			});

       			alertbox.setTitle("Please install");
       			alertbox.setMessage("Busybox is not detected on your phone, please install it or the application won't work !");
       			alertbox.show();
       		}
       	
    }

   
}

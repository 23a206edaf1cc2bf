/*
 * Builds a frame-by-frame animation from sprite-sheet JSON files, each naming one image, and gives
 * per-frame texture coordinates to AnimationController. loadFromFile reads either one JSON file or
 * a numbered run of them. It loads each named image through TextureManager, turns every frame
 * entry into offset, scale, min and max values, and orders the frames by the id parsed from each
 * frame name. Calls must go loadFromFile, then transferToGPU, moving state from
 * TRANSFERRING_TO_GPU to READY; release and renew switch the sheet textures between READY and
 * RELEASED.
 */
package ata.stingray.stargazer.objects;

import ata.stingray.stargazer.common.AssetLoader;
import ata.stingray.stargazer.common.Utils;
import ata.stingray.stargazer.managers.TextureManager;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class AnimatedTexture extends Texture {

	/**
	 * All four arrays hold x then y as fractions of the sheet image's width and height; texture is
	 * the sheet this frame sits on.
	 */
	class Frame {
		int id;
		Texture texture;
		float[] textureOffset = new float[2];
		float[] textureScale = new float[2];
		float[] textureMin = new float[2];
		float[] textureMax = new float[2];
	}
	
	public AnimatedTexture(String filename) {
		super(filename);
	}

	/**
	 * Indexed by frame id, so frames[n] is the nth frame across all sheets.
	 */
	Frame[] frames;
	Texture[] loadedTextures;
	
	@Override
	public void loadFromFile() {
		//TODO: Allow user to select the matcher
		if (state == State.LOADING_FROM_DISK || state == State.RELEASED) {
			try {
				//Parse this filename for the directory
				Matcher match = Pattern.compile("^(.*/)([^/]*)$").matcher(filename);
				match.find();
				ArrayList<InputStream> streams = new ArrayList<InputStream>();
			
				String directory = match.group(1);
				String file = match.group(2);
				boolean moreFiles = true;
				
				int fileNum; String fileBaseName, fileExtension;
				// For "walk1.json" this gives base "walk", number 1 and ".json"; since the number
				// is parsed as an int, "walk01.json" is rebuilt as "walk1.json".
				match = Pattern.compile("^(.*[^0-9]+)([0-9]+)(\\.[^.]*)$").matcher(file);
				// Numbered file name: load every consecutive file of the sequence, otherwise load the single file
				if (match.find()) {
					//Parse out the number of the filename
					fileNum = Integer.parseInt(match.group(2));
					fileBaseName = match.group(1);
					fileExtension = match.group(3);
					try {
						// The loop exits only by an IOException from the loader, taken as the end
						// of the run; files found before it are kept, and finding none is an
						// error.
						while (moreFiles) {
							InputStream input = AssetLoader.getAssetLoader().assetToInputStream(directory+fileBaseName+fileNum+fileExtension);
							streams.add(input);
							fileNum += 1;
						}
					} catch (IOException e) {
						//This happens when you run out of files to load
						if (streams.size() == 0) {
							throw new IOException("Could not load any animation json files.");
						}
					}
				} else {
					InputStream input = AssetLoader.getAssetLoader().assetToInputStream(filename);
					streams.add(input);
				}
				loadedTextures = new Texture[streams.size()];
				Frame[][] loadedFrames = new Frame[streams.size()][];
				boolean framesZeroIndexed = false;
				//For each file, load the files and create the samplers correctly
				for (fileNum = 0; fileNum < streams.size(); ++fileNum) {
					InputStream inputStream = streams.get(fileNum);
					JSONObject configFile;
						configFile =  (JSONObject) new JSONTokener(Utils.getStreamContentsAsString(inputStream)).nextValue();
					JSONObject meta = configFile.getJSONObject("meta");
					String imageFile = meta.getString("image");
					JSONObject size = meta.getJSONObject("size");
					int imageWidth = size.getInt("w");
					int imageHeight = size.getInt("h");
					loadedTextures[fileNum] = TextureManager.getInstance().loadTexture(directory+imageFile);
					loadedTextures[fileNum].setRepeatTexture(false);
					//Now do the frames
					JSONArray frameArray = configFile.getJSONArray("frames");
					loadedFrames[fileNum] = new Frame[frameArray.length()];
					for (int i = 0; i < frameArray.length(); ++i) {
						JSONObject frameContents = frameArray.getJSONObject(i);
						JSONObject frame = frameContents.getJSONObject("frame");
						JSONObject sourceSize = frameContents.getJSONObject("sourceSize");
						JSONObject spriteSourceSize = frameContents.getJSONObject("spriteSourceSize");
						float startX = (float) frame.getDouble("x");
						float startY = (float) frame.getDouble("y");
						float offsetX = (float) spriteSourceSize.getDouble("x");
						float offsetY = (float) spriteSourceSize.getDouble("y");
						float width = (float) spriteSourceSize.getDouble("w");
						float height = (float) spriteSourceSize.getDouble("h");
						float fullWidth = (float) sourceSize.getDouble("w");
						float fullHeight = (float) sourceSize.getDouble("h");
						
						//Parse the frame out of the file name
						String name = frameContents.getString("filename");
						// Id is the digits between two dots, e.g. "walk.0003.png" gives 3; a name
						// without them makes group throw and the whole load ends in setError.
						Matcher idMatch = Pattern.compile("\\.([0-9]+)\\.").matcher(name);
						idMatch.find();
						int id = Integer.parseInt(idMatch.group(1));
						
						loadedFrames[fileNum][i] = new Frame();
						// Example with a 256-wide sheet, frame x 64, spriteSourceSize x 4 and w
						// 32, sourceSize w 40: offset (64-4)/256 = 0.234375, scale 40/256 =
						// 0.15625, min 0.25, max 96/256 = 0.375.
						loadedFrames[fileNum][i].textureOffset[0] = (startX-offsetX)/imageWidth;
						loadedFrames[fileNum][i].textureOffset[1] = (startY-offsetY)/imageHeight;
						loadedFrames[fileNum][i].textureScale[0] = fullWidth/imageWidth;
						loadedFrames[fileNum][i].textureScale[1] = fullHeight/imageHeight;
						loadedFrames[fileNum][i].textureMin[0] = startX/imageWidth;
						loadedFrames[fileNum][i].textureMin[1] = startY/imageHeight;
						loadedFrames[fileNum][i].textureMax[0] = (startX + width)/imageWidth;
						loadedFrames[fileNum][i].textureMax[1] = (startY + height)/imageHeight;
						loadedFrames[fileNum][i].texture = loadedTextures[fileNum];
						loadedFrames[fileNum][i].id = id;
						if (id == 0) {framesZeroIndexed = true;}
					}
				}
				//Smash the frames together
				//first remove all of the offsets
				if (!framesZeroIndexed) {
					for (int i = 0; i < streams.size(); ++i) {
						for (int j = 0; j < loadedFrames[i].length; ++j) {
							loadedFrames[i][j].id -= 1;
						}
					}
				}
				int totalSize = 0;
				for (int i = 0; i < loadedFrames.length; ++i) { totalSize += loadedFrames[i].length; }
				// Frames go to the index of their id, so ids must be unique and cover 0 to total
				// minus one: an id past the end throws into setError, and a repeated id overwrites
				// the earlier frame and leaves a null slot.
				frames = new Frame[totalSize];
				//Fill the frames into the frame array
				for (int i = 0; i < loadedFrames.length; ++i) {
					for (int j = 0; j < loadedFrames[i].length; ++j) {
						Frame f = loadedFrames[i][j];
						frames[f.id] = loadedFrames[i][j];
					}
				}
				//Now load the textures
				for (int i = 0; i < loadedTextures.length; ++i) {
					loadedTextures[i].loadFromFile();
					if (loadedTextures[i].hasError()) {throw loadedTextures[i].getError();}
				}
				state = State.TRANSFERRING_TO_GPU;
			} catch (Exception e) {
				setError(e);
			}
		}
	}
	
	@Override
	public void transferToGPU() {
		if (state == State.TRANSFERRING_TO_GPU) {
			// Called per frame, so a sheet shared by several frames gets transferToGPU once for
			// each of them.
			for (int i = 0; i < frames.length; ++i) {
				frames[i].texture.transferToGPU();
			}
			state = State.READY;
		}
	}
	
	public Texture getTextureForFrame(int frame) {
		return frames[frame].texture;
	}
	
	@Override
	public Integer getTexture() {
		return null;
	}
	
	public float[] getFrameOffset(int frame) {
		return frames[frame].textureOffset;
	}

	public float[] getFrameScale(int frame) {
		return frames[frame].textureScale;
	}

	public float[] getFrameMin(int frame) {
		return frames[frame].textureMin;
	}

	public float[] getFrameMax(int frame) {
		return frames[frame].textureMax;
	}
	
	public int getNumFrames() {
		return frames.length;
	}
	
	@Override
	public void renew() {
		// Reloads and uploads each sheet directly and goes straight to READY; frame data is kept.
		if (state == State.RELEASED) {
			for (int i = 0; i < loadedTextures.length; ++i) {
				loadedTextures[i].loadFromFile();
				loadedTextures[i].transferToGPU();
			}
			state = State.READY;
		}
	}
	
	@Override
	public void release() {
		if (state == State.READY) {
			if (loadedTextures != null) {
				for (int i = 0; i < loadedTextures.length; ++i) {
					loadedTextures[i].release();
				}
			}
			state = State.RELEASED;
		}
	}
	
	@Override
	public void freeMemory() {
		super.freeMemory();
		if (loadedTextures != null) {
			for (int i = 0; i < loadedTextures.length; ++i) {
				loadedTextures[i].freeMemory();
			}
		}
	}
}

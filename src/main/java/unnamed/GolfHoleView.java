package unnamed;

import javax.microedition.lcdui.Image;

/**
 * Loads a hole definition and renders the golf course.
 */
public final class GolfHoleView {

	private static final int tolerance = MathUtil.random(38);
	public final int[] startPos = new int[3];
	public final int[] targetPos = new int[3];
	private static final int[] surfaceColors = new int[] {
		0x00327AA4, 0x0058778C, 0x0066912E, 0x0090B5D0, 0x004A5803, 0x004D80AB
	};
	private static byte colorIndex = 0;
	public BoundsHolder course = null;
	public final SoftRenderer renderer;
	public final Camera primaryView;
	public final Camera secondaryView;
	public int windowX;
	public int windowY;
	public int windowWidth;
	public int windowHeight;
	public final int originX;
	public final int originY;
	public final int width;
	public final int height;
	public TerrainView overlay = null;
	public final PoseState flagModel;
	public final PoseState holeBackground;
	public final PoseState holeIcon;
	public Face focusedObject;
	public Face hazardObject;
	private final SlotEntry materialInfo;
	public int state;
	public Mesh currentCourse;
	public Image backgroundImage;
	public PoseState[] treeSprites;
	public int[][] treePositions;
	public final int[] edgeVec = new int[3];
	public final int[] vertexB = new int[3];
	public final int[] vertexC = new int[3];
	public final int[] centroid = new int[3];
	public final int[] viewPos = new int[3];
	public final int[] projection;

	// loading state machine: each call performs one step and returns the next state, or -1 on failure
	public final int update(String s, String dir, int i) {
		if (state != 5) {
			if (state != 10) {
				if (state != 20) {
					if (state != 30) {
						if (state != 40) {
							if (state != 50) {
								if (state != 60) {
									if (state != 80) {
										if (state != 100) {

										} else {
											reset();
											System.gc();
											state = 5;
										}
									} else {
										currentCourse = null;
										System.gc();
										state = 100;
									}
								} else {
									state = placeTrees(s) ? 80 : -1;
									System.gc();
								}
							} else {
								state = 60;
							}
						} else {
							setupCamera();
							System.gc();
							state = 50;
						}
					} else {
						computeVertexShading(currentCourse);
						System.gc();
						state = 40;
					}
				} else {
					buildNormals(currentCourse);
					System.gc();
					state = 30;
				}
			} else {
				currentCourse = loadCourse(s, dir, i);
				System.gc();
				state = currentCourse != null ? 20 : -1;
			}
		} else {
			state = loadBackground(s, dir) ? 10 : -1;
			System.gc();
		}
		if (-1 == state) {
			reset();
			return -1;
		}
		return state;
	}

	/**
	 * Computes the screen position of a point in world units given the primary camera
	 * 
	 * @param point the 3-element array containing the vertex
	 * @param result 2-element array to write the screen coordinates to
	 * @return true if the point could be projected
	 */
	public final boolean projectWorld(int[] point, int[] result) {
		primaryView.projectPoint(point, edgeVec);
		if (primaryView.projectSprite(edgeVec, result)) {
			result[0] += originX;
			result[1] += originY;
			return true;
		}
		return false;
	}

	/**
	 * Computes the screen position of a point in internal units given the primary camera, using its
	 * alternate transform
	 * 
	 * @param point the 3-element array containing the vertex
	 * @param result 2-element array to write the screen coordinates to
	 * @return true if the point could be projected
	 */
	public final boolean projectInternal(int[] point, int[] result) {
		primaryView.transformPoint(point, edgeVec);
		if (primaryView.projectSprite(edgeVec, result)) {
			result[0] += originX;
			result[1] += originY;
			return true;
		}
		return false;
	}

	/**
	 * Computes the screen position of a point in world units on the overhead map (the secondary camera, clipped to its window)
	 * 
	 * @param point the 3-element array containing the vertex
	 * @param result 2-element array to write the screen coordinates to
	 * @return true if the point could be projected
	 */
	public final boolean projectToMap(int[] point, int[] result) {
		renderer.setClip(windowX, windowY, windowWidth, windowHeight);
		secondaryView.projectPoint(point, edgeVec);
		if (secondaryView.projectSprite(edgeVec, result)) {
			renderer.resetClip();
			result[0] += originX;
			result[1] += originY;
			return true;
		}
		renderer.resetClip();
		return false;
	}

	public final void renderScene(Face face) {
		int[] angles = primaryView.angles;
		final int x = -angles[0] % backgroundImage.getWidth();
		final int y = -(angles[1] - 20) >> 1;
		final int x2 = angles[0] > 0 ? x + backgroundImage.getWidth() : x - backgroundImage.getWidth();
		renderer.graphics.drawImage(backgroundImage, x, y, 0);
		renderer.graphics.drawImage(backgroundImage, x2, y, 0);
		final int y2 = y + backgroundImage.getHeight();
		renderer.graphics.setColor(surfaceColors[colorIndex]);
		renderer.graphics.fillRect(0, y2, this.width, this.height);
		course.model = primaryView;
		renderer.fillPixels(0x00FF00FF);
		renderer.renderMesh(course, face, hazardObject, 1);
	}

	public final void renderOverlay() {
		course.model = secondaryView;
		renderer.setClip(windowX - 1, windowY + 1, windowWidth, windowHeight);
		renderer.baseSlot = materialInfo;
		renderer.renderMesh(course, null, null, 6);
		renderer.baseSlot = null;
		renderer.setClip(windowX, windowY, windowWidth, windowHeight);
		renderer.renderMesh(course, null, null, 0);
		renderer.resetClip();
	}

	public final void setFlagstick(byte in) {
		if ((in & 1) != 0) {
			if (focusedObject.poseCount == 1) {
				focusedObject.attach(flagModel);
			}
		} else if (focusedObject.poseCount == 2) {
			focusedObject.release();
		}
	}

	public final boolean findImpactPoint(int[] lifeSpan, int[] outUnit, int[] outUnit2) {
		edgeVec[0] = outUnit[0] - lifeSpan[0];
		edgeVec[1] = outUnit[1] - lifeSpan[1];
		edgeVec[2] = outUnit[2] - lifeSpan[2];
		projection[0] = (targetPos[0] - lifeSpan[0])
				* edgeVec[0]
				+ (targetPos[1] - lifeSpan[1])
				* edgeVec[1]
				+ (targetPos[2] - lifeSpan[2])
				* edgeVec[2];
		projection[1] = edgeVec[0]
				* edgeVec[0]
				+ edgeVec[1]
				* edgeVec[1]
				+ edgeVec[2]
				* edgeVec[2];

		if (projection[1] == 0 || (projection[0] < 0 && projection[1] > 0) || (projection[0] > 0 && projection[1] < 0)
				|| projection[1] < projection[0]) {
			return false;
		}
		vertexB[0] = lifeSpan[0] + edgeVec[0] * projection[0] / projection[1];
		vertexB[1] = lifeSpan[1] + edgeVec[1] * projection[0] / projection[1];
		vertexB[2] = lifeSpan[2] + edgeVec[2] * projection[0] / projection[1];
		if (distanceSquared(viewPos, vertexB) >= 256 || horizontalDistSq(viewPos, vertexB) > 277) {
			return false;
		}
		MathUtil.copyVector(outUnit2, vertexB);
		return true;
	}

	public final Face findSurface(TripleRecord ray) {
		return SoftRenderer.findSurface(course, ray);
	}

	private final void reset() {
		this.state = 0;
		this.treePositions = null;
		this.treeSprites = null;
		this.focusedObject = null;
		this.hazardObject = null;
		this.course = null;
	}

	private static byte terrainTypeOf(String s) {
		if (s.equals("fairway_a"))
			return 2;
		if (s.equals("water"))
			return 8;
		if (s.equals("trees"))
			return 7;
		if (s.equals("green"))
			return 3;
		if (s.equals("sandtrap"))
			return 5;
		if (s.equals("sandtrap_outer"))
			return 6;
		if (s.equals("rough"))
			return 4;
		if (s.equals("tee"))
			return 1;
		if (s.equals("cliff"))
			return 9;
		if (s.equals("desert"))
			return 10;
		return 0;
	}

	private static final int horizontalDistSq(int[] ray, int[] coords) {
		final int x_diff = MathUtil.llReal(coords[0]) - MathUtil.llReal(ray[0]);
		final int z_diff = MathUtil.llReal(coords[2]) - MathUtil.llReal(ray[2]);
		return x_diff * x_diff + z_diff * z_diff;
	}

	private static final int distanceSquared(int[] ray, int[] coords) {
		final int x_diff = coords[0] - ray[0];
		final int y_diff = coords[1] - ray[1];
		final int z_diff = coords[2] - ray[2];
		return x_diff * x_diff + y_diff * y_diff + z_diff * z_diff;
	}

	private final Mesh loadCourse(String dir, String file, int index) {
		byte[] fileInfo = null;
		Geometry geom = null;
		ImageBlock[] materials = null;
		ShortArray array = null;
		Mesh course = null;
		SlotEntry faceColor = null;
		int pos = 0;
		final short[] tempVert = new short[] {
				0, 0, 0
		};
		int fileId;
		this.course = new BoundsHolder();
		// file stuff
		final String FILE_PATH = dir == null || dir.length() == 0 ? "" : new StringBuffer().append(dir).append("/")
				.toString();
		final StringBuffer fileName = new StringBuffer().append(FILE_PATH).append(file);
		final String fileNam = fileName.toString();
		fileId = -1;
		if (fileNam.equals("peb01.hgo"))
			fileId = 74;
		else if (fileNam.equals("peb02.hgo"))
			fileId = 75;
		else if (fileNam.equals("peb03.hgo"))
			fileId = 76;
		else if (fileNam.equals("peb04.hgo"))
			fileId = 77;
		else if (fileNam.equals("peb05.hgo"))
			fileId = 78;
		else if (fileNam.equals("peb06.hgo"))
			fileId = 79;
		else if (fileNam.equals("peb07.hgo"))
			fileId = 80;
		else if (fileNam.equals("peb08.hgo"))
			fileId = 81;
		else if (fileNam.equals("peb09.hgo"))
			fileId = 82;
		else if (fileNam.equals("peb10.hgo"))
			fileId = 83;
		else if (fileNam.equals("peb11.hgo"))
			fileId = 84;
		else if (fileNam.equals("peb12.hgo"))
			fileId = 85;
		else if (fileNam.equals("peb13.hgo"))
			fileId = 86;
		else if (fileNam.equals("peb14.hgo"))
			fileId = 87;
		else if (fileNam.equals("peb15.hgo"))
			fileId = 88;
		else if (fileNam.equals("peb16.hgo"))
			fileId = 89;
		else if (fileNam.equals("peb17.hgo"))
			fileId = 90;
		else if (fileNam.equals("peb18.hgo"))
			fileId = 91;
		else
			System.out.println(new StringBuffer().append("course data name:[").append(fileNam).append("] missing")
					.toString());
		fileInfo = IndexedResources.getInstance().loadRecord(fileId);
		if (fileInfo[0] == 'H' && fileInfo[1] == 'G' && fileInfo[2] == 'O') {// id match
			pos += 3;
			int vertexCount = fileInfo[3] & 0xff | (fileInfo[4] & 0xff) << 8;
			pos += 2;
			geom = new Geometry(vertexCount);
			if (vertexCount < 3)
				throw new RuntimeException("Vertex list has less than 3 vertices");
			for (int i = 0; i < vertexCount; i++) {
				tempVert[0] = (short) ((short) (fileInfo[pos] & 0xff | (fileInfo[pos + 1] & 0xff) << 8));
				tempVert[1] = (short) ((short) (fileInfo[pos + 2] & 0xff | (fileInfo[pos + 3] & 0xff) << 8));
				tempVert[2] = (short) ((short) (fileInfo[pos + 4] & 0xff | (fileInfo[pos + 5] & 0xff) << 8));
				pos += 6;
				geom.setVertex(i, tempVert[0], tempVert[1], tempVert[2]);
			}
			int tableSize = fileInfo[pos] & 0xff | (fileInfo[pos + 1] & 0xff) << 8;
			pos += 2;
			materials = new ImageBlock[tableSize];
			String[] nameList = new String[tableSize];
			for (int i = 0; i < tableSize; i++) {
				byte nameLength = fileInfo[pos];
				++pos;
				nameList[i] = new String(fileInfo, pos, nameLength);
				pos += nameLength;
				materials[i] = renderer
						.loadSprite(nameList[i].equals("green") ? "tee.raw"
								: nameList[i].equals("desert") ? "sandtrap.raw" : new StringBuffer()
										.append(nameList[i]).append(".raw").toString(), null);
			}
			int faceCount = fileInfo[pos] & 0xff | (fileInfo[pos + 1] & 0xff) << 8;
			pos += 2;
			course = new Mesh(geom, faceCount);
			for (int j = 0; j < faceCount; j++) {
				faceColor = null;
				array = null;
				byte matIdx = fileInfo[pos++];
				byte slotType = terrainTypeOf(nameList[matIdx]);
				if (slotType == 0)
					throw new RuntimeException("Null terrain in 3d data");
				int entries = fileInfo[pos] & 0xff | (fileInfo[pos + 1] & 0xff) << 8;
				pos += 2;
				if (entries > 0) {
					faceColor = new SlotEntry();
					faceColor.kind = slotType;
					faceColor.primary = materials[matIdx];

					array = new ShortArray(entries * 3);
				}
				for (int k = 0; k < entries; k++) {
					short v0 = 0;
					short v1 = 0;
					short v2 = 0;

					if (vertexCount <= 256) {
						v0 = (short) (fileInfo[pos + 0] & 0xff);
						v1 = (short) (fileInfo[pos + 1] & 0xff);
						v2 = (short) (fileInfo[pos + 2] & 0xff);
						pos += 3;
					} else {
						if (vertexCount <= 512) {
							v0 = (short) (fileInfo[pos + 0] & 0xff | ((fileInfo[pos + 3] & 1) << 8));
							v1 = (short) (fileInfo[pos + 1] & 0xff | ((fileInfo[pos + 3] & 2) << 7));
							v2 = (short) (fileInfo[pos + 2] & 0xff | ((fileInfo[pos + 3] & 4) << 6));
							pos += 4;
						} else {
							if (vertexCount <= 1024) {
								v0 = (short) (fileInfo[pos + 0] & 0xff | ((fileInfo[pos + 3] & 3) << 8));
								v1 = (short) (fileInfo[pos + 1] & 0xff | ((fileInfo[pos + 3] & 12) << 6));
								v2 = (short) (fileInfo[pos + 2] & 0xff | ((fileInfo[pos + 3] & 0x30) << 4));
								pos += 4;
							} else {
								throw new RuntimeException("Out of range vertex count!");
							}
						}
					}
					array.set(k * 3, v0);
					array.set(k * 3 + 1, v1);
					array.set(k * 3 + 2, v2);
				}
				Face face = new Face(course, array, faceColor);
				if (slotType == 9 || slotType == 8) {
					if (null == hazardObject) {
						hazardObject = face;
					} else
						course.addFace(face);
				} else
					course.addFace(face);
			}
			if (null != hazardObject) {
				course.addFace(hazardObject);
			}
			this.course.bounds = course;
			// startPos and targetPos
			if (index > 2) {
				index = 2;
			}
			this.startPos[0] = (short) ((fileInfo[pos + (index << 2)] & 0xff) | (fileInfo[pos + (index << 2) + 1] & 0xff) << 8);
			this.startPos[2] = (short) ((fileInfo[pos + (index << 2) + 2] & 0xff) | (fileInfo[pos + (index << 2) + 3] & 0xff) << 8);
			this.targetPos[0] = (short) ((fileInfo[pos + ((index + 3) << 2)] & 0xff) | (fileInfo[pos + ((index + 3) << 2) + 1] & 0xff) << 8);
			this.targetPos[2] = (short) ((fileInfo[pos + ((index + 3) << 2) + 2] & 0xff) | (fileInfo[pos
					+ ((index + 3) << 2) + 3] & 0xff) << 8);
			pos += 2 * 3 * 4;
			int treeCount = fileInfo[pos] & 0xff;
			++pos;
			if (treeCount > 0) {
				if (treeCount > 128)
					treeCount = 128;
				treeSprites = new PoseState[treeCount];
				treePositions = new int[treeCount][];
				for (int i = 0; i < treeCount; ++i) {
					treePositions[i] = new int[2];
					treePositions[i][0] = (short) ((fileInfo[pos] & 0xff) | ((fileInfo[pos + 1] & 0xff) << 8));
					treePositions[i][1] = (short) ((fileInfo[pos + 2] & 0xff) | ((fileInfo[pos + 3] & 0xff) << 8));
					pos += 4;
				}
			}
			return course;
		}
		return null;
	}

	private final void buildNormals(Mesh course) {
		final int[] lightVec = new int[3];
		final short[] tempVec = new short[3];
		int current = 0;
		final int[] vecA = new int[3];
		final int[] vecB = new int[3];
		ShortArray array;
		ShortArray normals;

		NormalTable result;
		int length;
		int nVert;
		short[] point;
		int i = 0;

		Geometry geom = course.geometry;

		for (int j = 0; j < course.faceCount(); ++j) {
			Face face = course.getFace(j);

			{
				nVert = (array = face.indices).length() / 3;
				normals = new ShortArray(nVert);
				for (int k = 0; k < nVert; ++k) {
					MathUtil.copyVector(edgeVec, geom.vertex(array.get(k * 3)));
					MathUtil.copyVector(vertexB, geom.vertex(array.get(k * 3 + 1)));
					MathUtil.copyVector(vertexC, geom.vertex(array.get(k * 3 + 2)));
					while (Math.abs(edgeVec[0] - vertexB[0]) > tolerance
							|| Math.abs(edgeVec[2] - vertexB[2]) > tolerance) {
						edgeVec[0] = edgeVec[0] + vertexB[0] >> 1;
						edgeVec[1] = edgeVec[1] + vertexB[1] >> 1;
						edgeVec[2] = edgeVec[2] + vertexB[2] >> 1;
					}
					while (Math.abs(vertexB[0] - vertexC[0]) > tolerance
							|| Math.abs(vertexB[2] - vertexC[2]) > tolerance) {
						vertexB[0] = vertexB[0] + vertexC[0] >> 1;
						vertexB[1] = vertexB[1] + vertexC[1] >> 1;
						vertexB[2] = vertexB[2] + vertexC[2] >> 1;
					}
					while (Math.abs(vertexC[0] - edgeVec[0]) > tolerance
							|| Math.abs(vertexC[2] - edgeVec[2]) > tolerance) {
						vertexC[0] = vertexC[0] + edgeVec[0] >> 1;
						vertexC[1] = vertexC[1] + edgeVec[1] >> 1;
						vertexC[2] = vertexC[2] + edgeVec[2] >> 1;
					}
					MathUtil.copyVector(vecA, vertexC);
					MathUtil.copyVector(vecB, edgeVec);
					MathUtil.subtractVector(vecA, vertexB);
					MathUtil.subtractVector(vecB, vertexB);
					lightVec[0] = vecA[1] * vecB[2] - vecA[2] * vecB[1] >> 3;
					lightVec[1] = vecA[2] * vecB[0] - vecA[0] * vecB[2] >> 3;
					lightVec[2] = vecA[0] * vecB[1] - vecA[1] * vecB[0] >> 3;

					if ((length = MathUtil.isqrt(lightVec[0] * lightVec[0] + lightVec[1] * lightVec[1] + lightVec[2]
							* lightVec[2])) > 0) {
						tempVec[0] = (short) ((lightVec[0] << 13) / ++length);
						tempVec[1] = (short) ((lightVec[1] << 13) / length);
						tempVec[2] = (short) ((lightVec[2] << 13) / length);
					} else {
						tempVec[0] = 0;
						tempVec[1] = 0xff;
						tempVec[2] = 0;
					}

					for (i = 0; i < current; ++i) {
						point = normalTable[i];

						if (MathUtil.matchesShortVector(point, tempVec)) {
							break;
						}
					}
					if (i >= current) {
						MathUtil.copyShortVector((short[]) normalTable[current], tempVec);
						normals.set(k, (short) current++);
					} else {
						normals.set(k, (short) i);
					}
				}

			}

			face.normals = normals;
		}

		result = new NormalTable(current);

		for (int j = 0; j < result.size(); ++j) {
			point = normalTable[j];

			result.set(j, point[0], point[1], point[2]);
		}
		course.normals = result;
	}

	private static void computeVertexShading(Mesh course) {
		final int NUM_VERTICES = course.geometry.vertexCount();
		final ShadeMap vertexOffsets = new ShadeMap(NUM_VERTICES);
		final short[] offset = new short[2];
		NormalTable normals = course.normals;
		for (int i = 0; i < NUM_VERTICES; ++i) {
			offset[0] = 0;
			int sum = 0;
			int count = 0;
			for (int j = 0; j < course.faceCount(); ++j) {
				Face face = course.getFace(j);
				ShortArray indices = face.indices;
				ShortArray normIdx = face.normals;
				for (int k = 0; k < indices.length(); k += 3) {
					if (indices.get(k) == i || indices.get(k + 1) == i || indices.get(k + 2) == i) {
						sum += ((short[]) normals.get(normIdx.get(k / 3)))[2];
						++count;
					}
				}
			}
			if (count > 0)
				sum = 100 - (sum * 3) / count;
			if (sum < 8)
				sum = 8;
			if (sum > 248)
				sum = 248;
			offset[1] = (short) sum;
			vertexOffsets.set(i, offset[0], offset[1]);
		}
		for (int j = 0; j < course.faceCount(); ++j) {
			Face face = course.getFace(j);
			ShortArray array = face.indices;
			face.slot.setParts(vertexOffsets, array);
		}
	}

	private final void setupCamera() {
		MathUtil.copyVector(pickRay.coords, targetPos);
		if ((focusedObject = SoftRenderer.findSurface(course, pickRay)) != null) {
			MathUtil.copyVector(targetPos, pickRay.coords);
			focusedObject.setMode(2, false);
		}
		MathUtil.copyVector(pickRay.coords, startPos);
		if (SoftRenderer.findSurface(course, pickRay) != null) {
			MathUtil.copyVector(startPos, pickRay.coords);
		}
		MathUtil.copyVector(viewPos, targetPos);
		viewPos[1] += 16;
		course.model = primaryView;

		primaryView.setViewport(renderer.frame, (renderer.frame.height * 3) / 2, renderer.frame.height);
		primaryView.setPosition(MathUtil.toFixed(startPos[0]), MathUtil.toFixed(startPos[1]),
				MathUtil.toFixed(startPos[2]));
		primaryView.setNearPlane(MathUtil.random(1));
		primaryView.setFarPlane(MathUtil.random(1));
		primaryView.setAngles(MathUtil.angleOf(targetPos[0] - startPos[0], targetPos[2] - startPos[2]), 0);

		secondaryView.setPosition(MathUtil.toFixed((course.getMin()[0] + course.getMax()[0]) / 2),
				MathUtil.toFixed((course.getMax()[1]) + MathUtil.random(100)),
				MathUtil.toFixed((course.getMin()[2] + course.getMax()[2]) / 2));
		int distanceX = MathUtil.absValue(course.getMax()[0] - course.getMin()[0]) * renderer.frame.width
				/ (renderer.frame.width + renderer.frame.height) * 2710 / 1000;
		int distanceY = MathUtil.absValue(course.getMax()[2] - course.getMin()[2]) * renderer.frame.height
				/ (renderer.frame.width + renderer.frame.height);
		distanceY = (int) ((distanceY * 6417) / 1000);

		distanceX = distanceY > distanceX ? distanceY : distanceX;
		secondaryView.setZOffset(MathUtil.random(distanceX));
		secondaryView.setViewport(renderer.frame, renderer.frame.height, renderer.frame.height);

		secondaryView.setNearPlane(MathUtil.random(4));
		secondaryView.setAngles(MathUtil.degreesToUnits(90), MathUtil.degreesToUnits(90));

		Rect clip = renderer.clip;

		windowWidth = (clip.width * 27) / 100;
		windowX = clip.width - windowWidth - 1;
		windowY = (clip.height * 8) / 100;
		windowHeight = (clip.height * 75) / 100;
	}

	private final boolean placeTrees(String worldDir) {
		String DIR = "";
		PoseState instance;
		ImageBlock[] materials = null;

		if (course == null)
			return false;
		if (null == focusedObject)
			return false;
		if ((course.bounds) == null)
			return false;
		if (null != worldDir && worldDir.length() != 0) {
			DIR = new StringBuffer().append(worldDir).append("/").toString();
		}

		// load materials
		materials = new ImageBlock[1];
		Mesh course_data = course.bounds;
		Geometry geom = course_data.geometry;
		final int[] rand = new int[2];
		rand[1] = geom.vertexCount();
		for (int i = 0; i < course_data.faceCount(); ++i) {
			Face face = course_data.getFace(i);
			if (face.slot.kind == 7) {
				ShortArray array = face.indices;
				final int nVert = array.length();
				face.setMode(nVert / 3, true);
				for (int j = 0; j < nVert; j += 3) {
					if (null == materials[j / 3 % 1]) {
						String modelName = new StringBuffer().append("tree").append(j / 3 % 1).append(".raw")
								.toString();
						materials[j / 3 % 1] = renderer.loadSprite(modelName, null);
						if (null == materials[j / 3 % 1])
							return false;
					}
					ImageBlock image = materials[j / 3 % 1];

					MathUtil.copyVector(edgeVec, geom.vertex(array.get(j)));
					MathUtil.copyVector(vertexB, geom.vertex(array.get(j + 1)));
					MathUtil.copyVector(vertexC, geom.vertex(array.get(j + 2)));

					centroid[0] = (edgeVec[0] + vertexB[0] + vertexC[0]) / 3;
					centroid[1] = (edgeVec[1] + vertexB[1] + vertexC[1]) / 3;
					centroid[2] = (edgeVec[2] + vertexB[2] + vertexC[2]) / 3;

					MathUtil.randomize(rand);
					int voffset = MathUtil.random(10) + rand[0] % MathUtil.random(4);
					MathUtil.randomize(rand);
					int hoffset = MathUtil.random(7) + rand[0] % MathUtil.random(1);
					instance = new PoseState(image);
					instance.setPose(centroid, (short) 50, (short) 100, hoffset, voffset, true);
					face.attach(instance);
				}
			}
		}
		if (null != treePositions) {
			for (short i = 0; i < treePositions.length; ++i) {
				pickRay.coords[0] = treePositions[i][0];
				pickRay.coords[2] = treePositions[i][1];
				Face face = SoftRenderer.findSurface(course, pickRay);
				if (null != face) {
					if (face.poses == null)
						face.setMode(2, true);
					String modelName = new StringBuffer().append("tree").append(i % 1).append(".raw")
							.toString();
					{
						materials[i % 1] = renderer.loadSprite(modelName, null);
					}
					MathUtil.randomize(rand);
					int voffset = MathUtil.random(10) + rand[0] % MathUtil.random(4);
					MathUtil.randomize(rand);
					int hoffset = MathUtil.random(7) + rand[0] % MathUtil.random(1);
					treeSprites[i] = new PoseState(materials[i % 1]);
					treeSprites[i].setPose(pickRay.coords, (short) 50, (short) 100, hoffset, voffset, true);
					face.attach(treeSprites[i]);
				}
			}

			treeSprites = null;
			treePositions = null;
		}
		flagModel.setPose(targetPos, (short) 6, (short) 100, MathUtil.poseScale(4260) + 8, MathUtil.spriteScale(512), true);
		holeBackground.setPose(targetPos, (short) 50, (short) 85, 5, 3, false);
		holeIcon.setPose(targetPos, (short) 50, (short) 50, 8, 8, true);
		focusedObject.attach(holeBackground);
		focusedObject.attach(flagModel);
		return true;
	}

	private final boolean loadBackground(String params, String levelName) {
		if (loadedPackDir != null && loadedPackDir.equals(params))
			return true;
		int idx = levelName.lastIndexOf('.') - 2;
		// drops the two characters before the extension and the extension itself
		levelName = levelName.substring(0, idx);
		String imagePath = new StringBuffer(levelName).append(".png").toString();
		byte[] imageData = ByteReader.readResource(params, imagePath);
		if (null == imageData) {
			if (null != backgroundImage)
				return true;
			imageData = IndexedResources.getInstance().loadRecord(29);
			if (null == imageData)
				return false;
		}
		try {
			backgroundImage = Image.createImage(imageData, 0, imageData.length);
		} catch (Exception oops) {
			return false;
		}
		loadedPackDir = params;
		colorIndex = 0;
		return true;
	}

	private static String loadedPackDir = null;

	public GolfHoleView(int originX, int originY, final int width, final int height) {
		int[] cache;
		SlotEntry entry;
		byte[][] imageData;

		primaryView = new Camera('\0');
		secondaryView = new Camera('\u0001');
		windowX = 0;
		windowY = 0;
		windowWidth = 0;
		windowHeight = 0;
		focusedObject = null;
		hazardObject = null;
		materialInfo = new SlotEntry();
		state = 100;
		currentCourse = null;
		backgroundImage = null;
		treeSprites = null;
		treePositions = null;

		projection = new int[2];

		final int resources[] = new int[] {
				65, 55, 56, 61, 62, 63, 64, 66, 67, 60, 57, 59, 58
		};
		renderer = new SoftRenderer(originX, originY, width, height, 178, (byte) 13);
		this.originX = originX;
		this.originY = originY;
		this.width = width;
		this.height = height;
		normalTable = new short[350][];
		for (int i = 0; i < normalTable.length; ++i) {
			normalTable[i] = new short[3];
		}

		pickRay = new TripleRecord();

		cache = new int[] {
				0, 0, 0, 0
		};

		imageData = new byte[resources.length][];
		{
			for (int i = 0; i < resources.length; ++i) {
				imageData[i] = IndexedResources.getInstance().loadRecord(resources[i]);
			}
		}
		byte it = 0;
		renderer.loadSprite("tree0.raw", imageData[it++]);
		renderer.loadSprite("cliff.raw", imageData[it++]);
		renderer.loadSprite("fairway_a.raw", imageData[it++]);
		renderer.loadSprite("rough.raw", imageData[it++]);
		renderer.loadSprite("sandtrap.raw", imageData[it++]);
		renderer.loadSprite("sandtrap_outer.raw", imageData[it++]);
		renderer.loadSprite("tee.raw", imageData[it++]);
		renderer.loadSprite("trees.raw", imageData[it++]);
		renderer.loadSprite("water.raw", imageData[it++]);
		ImageBlock dummy = renderer.loadSprite("nolight.raw", imageData[it++]);
		ImageBlock pole = renderer.loadSprite("flag3d.raw", imageData[it++]);
		ImageBlock bg = renderer.loadSprite("holebg.raw", imageData[it++]);
		ImageBlock icon = renderer.loadSprite("hole2d.raw", imageData[it++]);
		{
			flagModel = new PoseState(pole);
			holeBackground = new PoseState(bg);
			holeIcon = new PoseState(icon);
		}
		{
			entry = materialInfo;
			entry.primary = dummy;
		}
	}

	private final short normalTable[][];

	private final TripleRecord pickRay;
}

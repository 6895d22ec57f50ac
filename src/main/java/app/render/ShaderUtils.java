/*
 * Wraps linked GLES 2.0 shader programs and the static helpers that feed them vertex buffers and
 * model matrices. A Program compiles and links its two sources, looks up its uniforms, and becomes
 * current through use(), which records it in the shared currentProgram field. bindPositions reads
 * the position slot from that field, so use() must run before any draw call. Each subclass binds
 * its texture and extra attribute buffers, then lets the base class set the draw area, position
 * buffer and matrices, and overrides drawVertices to upload per-element uniforms just before
 * glDrawArrays. The matrix helpers at the end build model matrices in place on arrays the caller
 * owns.
 */
package app.render;

import android.opengl.GLES20;
import android.opengl.Matrix;
import android.os.SystemClock;
import android.util.Log;
import android.util.SparseArray;

import java.util.List;

import app.game.AbstractGameActivity;
import app.R;

/**
 * Holds no instance state: every member is static or a static nested class, so currentProgram,
 * ambientLightPosition and WHITE are shared by all programs.
 */
public class ShaderUtils
{
  /**
   * Base for the shader programs here; subclasses look up their own uniforms after super() has
   * linked, and override the draw methods to bind extra attributes before delegating back to these
   * versions.
   */
  public static abstract class Program
  {
    /**
     * GL name returned by linkProgram; left at 0 when either source is null, because the
     * constructor returns before linking.
     */
    int programId;
    /**
     * Positions always come from attribute slot 0; the subclasses likewise hard-code texture
     * coordinates at 1 and normals at 2, matching the order of the names they pass in the
     * attributes array.
     */
    int positionLocation;
    /**
     * Found by uniform name; glGetUniformLocation gives -1 when the shader has no such uniform,
     * and GL ignores uploads to -1.
     */
    int projectionLocation;
    int modelLocation;
    String programName;
    int activeIndex = -1;


    static float scratchMatrix1[]  = new float[16];
    static float scratchMatrix2[]  = new float[16];
    static float scratchMatrix3[]  = new float[16];

    /**
     * Shared by every program: draw, drawBatch and drawList upload this array as the projection,
     * so whoever fills it sets the view for all of them; drawWithMatrix is the only path that
     * passes another matrix.
     */
    public static float defaultProjection[] = new float[16];

    /**
     * Stays -1 when the constructor returns early on a null source.
     */
    int drawAreaLocation = -1;

    Program(String vertexCode, String fragmentCode, String[] attributes)
    {
      if (vertexCode == null || fragmentCode == null) return;
      programId = ShaderCompiler.linkProgram(ShaderCompiler.compileShader(GLES20.GL_VERTEX_SHADER, vertexCode),
          ShaderCompiler.compileShader(GLES20.GL_FRAGMENT_SHADER, fragmentCode), attributes);

      positionLocation = 0;
      projectionLocation = GLES20.glGetUniformLocation(programId, "u_mViewProectionMatrix");
      modelLocation = GLES20.glGetUniformLocation(programId,"u_ModelMatrix");
      drawAreaLocation = GLES20.glGetUniformLocation(programId,"u_drawArea");
      // Only logs the GL error code after the lookups; nothing branches on it.
      Log.d("GLES", "glGetAttribLocation.error:" + GLES20.glGetError());
    }

    /**
     * Skips glUseProgram when this program is already current, which holds only while
     * currentProgram stays in step with GL, so programs should be switched through use() alone.
     */
    public void use()
    {
      if (currentProgram != this) GLES20.glUseProgram(programId);
      // Recorded even when no GL call was made, because bindPositions reads the position slot from
      // currentProgram.
      currentProgram = this;
      activeIndex = -1;
    }

    /**
     * Draw mesh
     */
    public void draw(GameRenderer.Element element)
    {
      // In VR mode the draw-area uniform covers the left half of the screen: a 1920x1080 screen
      // gives (0, 0, 960, 1080), otherwise (0, 0, 1920, 1080).
      if(AbstractGameActivity.VR_MODE)
        GLES20.glUniform4f(drawAreaLocation, 0, 0, AbstractGameActivity.getScreenW()/2, AbstractGameActivity.getScreenH());
      else
        GLES20.glUniform4f(drawAreaLocation, 0, 0, AbstractGameActivity.getScreenW(), AbstractGameActivity.getScreenH());
      // Precondition: the part at element.layer must already have gpuBufferIds; the subclass
      // overrides test that before calling here.
      bindPositions(element.mesh.parts.get(element.layer));
      GLES20.glUniformMatrix4fv(modelLocation, 1, false, element.modelMatrix, 0);
      GLES20.glUniformMatrix4fv(projectionLocation, 1, false, defaultProjection, 0);
      // drawVertices is overridable, so subclass per-element uniforms such as mesh colour are set
      // here, after both matrices.
      drawVertices(element);
      // Turns the position array off after the draw so it does not stay enabled for later draws.
      GLES20.glDisableVertexAttribArray(positionLocation);
    }

    /**
     * Draw mesh with the given projection matrix
     */
    public void drawWithMatrix(GameRenderer.Element element, float[] projection)
    {
      if(AbstractGameActivity.VR_MODE)
        GLES20.glUniform4f(drawAreaLocation, 0, 0, AbstractGameActivity.getScreenW()/2, AbstractGameActivity.getScreenH());
      else
        GLES20.glUniform4f(drawAreaLocation, 0, 0, AbstractGameActivity.getScreenW(), AbstractGameActivity.getScreenH());
      bindPositions(element.mesh.parts.get(element.layer));
      GLES20.glUniformMatrix4fv(modelLocation, 1, false, element.modelMatrix, 0);
      // The caller's matrix applies to this element only; the next draw, drawBatch or drawList
      // uploads defaultProjection again.
      GLES20.glUniformMatrix4fv(projectionLocation, 1, false, projection, 0);
      drawVertices(element);
      GLES20.glDisableVertexAttribArray(positionLocation);
    }

    // Draws only the elements that share the first element's layer
    public void drawBatch(SparseArray<GameRenderer.Element> elements)
    {
      // Only the first element's mesh is checked, since its buffers are the ones bound below for
      // every element drawn.
      if (elements.size() <= 0 ||  ! elements.valueAt(0).mesh.loaded || elements.valueAt(0).mesh.parts.get(elements.valueAt(0).layer).gpuBufferIds==null) return;

      if(AbstractGameActivity.VR_MODE)
        GLES20.glUniform4f(drawAreaLocation, 0, 0, AbstractGameActivity.getScreenW()/2, AbstractGameActivity.getScreenH());
      else
        GLES20.glUniform4f(drawAreaLocation, 0, 0, AbstractGameActivity.getScreenW(), AbstractGameActivity.getScreenH());
      // Positions are bound once from the first element, so every drawn element reads that vertex
      // buffer, while the vertex count in drawVertices still comes from each element's own part.
      bindPositions(elements.valueAt(0).mesh.parts.get(elements.valueAt(0).layer));
      GLES20.glUniformMatrix4fv(projectionLocation, 1, false, defaultProjection, 0);
      for (int i = 0; i < elements.size(); i++)
      {
        GameRenderer.Element element = elements.valueAt(i);
        if (elements.valueAt(0).layer == element.layer)
        {
          GLES20.glUniformMatrix4fv(modelLocation, 1, false, element.modelMatrix, 0);
          drawVertices(element);
        }
      }

      GLES20.glDisableVertexAttribArray(positionLocation);
    }

    /**
     * Draws every element with no layer filter, and reads elements.get(0) before any emptiness
     * test, so callers must pass a non-empty list; the subclass overrides return early on an empty
     * one.
     */
    public void drawList(List<GameRenderer.Element> elements)
    {
      if(AbstractGameActivity.VR_MODE)
        GLES20.glUniform4f(drawAreaLocation, 0, 0, AbstractGameActivity.getScreenW()/2, AbstractGameActivity.getScreenH());
      else
        GLES20.glUniform4f(drawAreaLocation, 0, 0, AbstractGameActivity.getScreenW(), AbstractGameActivity.getScreenH());
      bindPositions(elements.get(0).mesh.parts.get(elements.get(0).layer));
      GLES20.glUniformMatrix4fv(projectionLocation, 1, false, defaultProjection, 0);

      for (GameRenderer.Element element : elements)
      {
        GLES20.glUniformMatrix4fv(modelLocation, 1, false, element.modelMatrix, 0);
        drawVertices(element);
      }
      GLES20.glDisableVertexAttribArray(positionLocation);
    }

    /**
     * Draws the part's vertexes count from index 0 as separate triangles, so a part with 36
     * vertices yields 12 triangles.
     */
    void drawVertices(GameRenderer.Element element)
    {
      GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, element.mesh.parts.get(element.layer).vertexes);
    }

  }

  /**
   * Draws textured meshes tinted by a per-element colour, with the sampler on texture unit 0.
   */
  public static class TexturedProgram extends Program
  {
    MeshData lastMesh;
    /**
     * Reference of the colour array last sent to u_MeshColor; compared by identity, so editing the
     * same array in place is not re-sent.
     */
    float[] lastColor;
    private int texCoordAttrib  = -1;
    private int textureLocation = -1;
    private int meshColorLocation = -1;

    /**
     * Loads both shader sources from raw resources through the current activity.
     */
    public TexturedProgram()
    {
      this(RawResourceReader.readRawText(AbstractGameActivity.getActivity(),R.raw.vertex_shader_textured),
          RawResourceReader.readRawText(AbstractGameActivity.getActivity(),R.raw.fragment_shader_textured));
    }

    public TexturedProgram(String vertexCode, String fragmentCode)
    {
      // Names are listed in slot order: the base class reads positions from slot 0 and texture
      // coordinates go to slot 1 below.
      super(vertexCode, fragmentCode, new String[]{ "a_Position", "a_TexCoordinate" });
      meshColorLocation = GLES20.glGetUniformLocation(programId, "u_MeshColor");
      textureLocation = GLES20.glGetUniformLocation(programId, "u_Texture");
      texCoordAttrib = 1;
      programName = "ProgramTextured_AmbiLight_2SpotLight";
    }

    @Override public void use()
    {
      super.use();
    }

    @Override
    public void draw(GameRenderer.Element element){
      // Both early returns come before any binding, so no attribute array is left enabled when
      // nothing is drawn.
      if( !  element.mesh.loaded) return;
      if (element.mesh.parts.get(element.layer).gpuBufferIds == null ) return;
      // The texture is bound on unit 0 and the sampler uniform is set to 0 to match.
      GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
      GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, element.texture.getTextureId());
      GLES20.glUniform1i(textureLocation, 0);
      // Texture coordinates must be bound before super.draw issues the draw call, and are disabled
      // only after it returns.
      bindTexCoords(element.mesh.parts.get(element.layer), texCoordAttrib);
      lastMesh = element.mesh.parts.get(element.layer);
      super.draw(element);
      GLES20.glDisableVertexAttribArray(texCoordAttrib);
    }

    @Override
    public void drawWithMatrix(GameRenderer.Element element, float[] projection){
      if( !  element.mesh.loaded) return;
      if (element.mesh.parts.get(element.layer).gpuBufferIds == null ) return;
      GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
      GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, element.texture.getTextureId());
      GLES20.glUniform1i(textureLocation, 0);
      bindTexCoords(element.mesh.parts.get(element.layer), texCoordAttrib);
      lastMesh = element.mesh.parts.get(element.layer);
      super.drawWithMatrix(element,projection);
      GLES20.glDisableVertexAttribArray(texCoordAttrib);
    }

    @Override
    public void drawBatch(SparseArray<GameRenderer.Element> elements)
    {
      // Tests part 0 of the first mesh, and texture coordinates below are also taken from part 0,
      // while the base drawBatch binds positions from the first element's layer part.
      if (elements.size() <= 0 || elements.valueAt(0).mesh.parts.isEmpty() || elements.valueAt(0).mesh.parts.get(0).gpuBufferIds == null) return;
      GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
      // One texture for the whole batch: every element is drawn with the first element's texture.
      GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, elements.valueAt(0).texture.getTextureId());
      GLES20.glUniform1i(textureLocation, 0);
      bindTexCoords(elements.valueAt(0).mesh.parts.get(0), texCoordAttrib);
      super.drawBatch(elements);
      GLES20.glDisableVertexAttribArray(texCoordAttrib);
    }

    @Override
    public void drawList(List<GameRenderer.Element> elements)
    {
      if (elements.isEmpty() || elements.get(0).mesh.parts.isEmpty() || elements.get(0).mesh.parts.get(0).gpuBufferIds == null) return;
      GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
      GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, elements.get(0).texture.getTextureId());
      GLES20.glUniform1i(textureLocation, 0);
      bindTexCoords(elements.get(0).mesh.parts.get(0), texCoordAttrib);
      super.drawList(elements);
      GLES20.glDisableVertexAttribArray(texCoordAttrib);
    }

    @Override
    void drawVertices(GameRenderer.Element element)
    {
      // Returns without drawing when the layer index is past the mesh's parts, e.g. layer 2 on a
      // mesh with two parts.
      if (element.mesh.parts.size() <= element.layer)
        return;

      // Identity check: after a null meshColor the cache holds WHITE, so a second null element
      // still differs (null != WHITE) and re-uploads white, while two elements sharing one array
      // upload it once.
      if (lastColor != element.meshColor)
      {
        if (element.meshColor != null)
          GLES20.glUniform4f(meshColorLocation, element.meshColor[0], element.meshColor[1], element.meshColor[2],
              element.meshColor[3]);
        else
          GLES20.glUniform4f(meshColorLocation, WHITE[0], WHITE[1], WHITE[2], WHITE[3]);
        lastColor = element.meshColor != null ? element.meshColor : WHITE;
      }

      super.drawVertices(element);
    }
  }


  /**
   * Draws text as GL points read from one buffer of three floats per vertex, with a texture,
   * colour, point size and a time value that cycles each second.
   */
  public static class AnimatedTextProgram extends Program
  {
    /**
     * The only attribute, aPosition, at slot 0.
     */
    private int vertexLocation = 0;
    private int pointSizeLocation;
    private int timeLocation;
    private int textureLocation;
    private int colorLocation;

    public AnimatedTextProgram()
    {
      this(RawResourceReader.readRawText(AbstractGameActivity.getActivity(),R.raw.vertex_shader_animated_text),
          RawResourceReader.readRawText(AbstractGameActivity.getActivity(),R.raw.fragment_shader_animated_text));
    }

    public AnimatedTextProgram(String vertexCode, String fragmentCode)
    {
      super(vertexCode, fragmentCode, new String[]{ "aPosition" });
      pointSizeLocation = GLES20.glGetUniformLocation(programId, "uPointSize");
      timeLocation = GLES20.glGetUniformLocation(programId, "uTime");
      textureLocation = GLES20.glGetUniformLocation(programId, "uTexture");
      colorLocation = GLES20.glGetUniformLocation(programId, "uColor");
      // Made current through use(), so currentProgram follows and a later use() of another
      // program switches back.
      use();
    }


    /**
     * Binds its own buffer and both matrices directly, without bindPositions or the draw-area
     * uniform; nothing here calls use(), so the caller must have made this program current, since
     * glUniform writes to the current program.
     */
    public void drawText(int numVertices, int textParamsBufferId, TextureCache.TextureRef textureRef, float[] color,
                         float[] modelMatrix, float[] projectionMatrix, boolean depthTestEnabled, float pointSize)
    {
      // Depth testing is switched off only for this draw and switched on again at the end, so
      // after this call it is enabled whenever depthTestEnabled was false.
      if (!depthTestEnabled)
      {
        GLES20.glDisable(GLES20.GL_DEPTH_TEST);
      }

      GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
      GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureRef.getTextureId());

      //Bind buffer
      GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, textParamsBufferId);
      GLES20.glEnableVertexAttribArray(vertexLocation);
      GLES20.glVertexAttribPointer(vertexLocation, 3, GLES20.GL_FLOAT, false, 0, 0);
      // Unbinding the array buffer here does not detach it from the attribute:
      // glVertexAttribPointer keeps the buffer that was bound when it was called.
      GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);

      GLES20.glUniform1f(pointSizeLocation, pointSize);
      GLES20.glUniform4f(colorLocation, color[0], color[1], color[2], color[3]);
      // Fraction of the current second: an uptime of 12345 ms gives 345 / 1000 = 0.345, so the
      // value climbs from 0 toward 1 and wraps every second.
      GLES20.glUniform1f(timeLocation, (SystemClock.uptimeMillis() % 1000L) / 1000.0f);

      //Bind matrix
      GLES20.glUniformMatrix4fv(modelLocation, 1, false, modelMatrix, 0);
      GLES20.glUniformMatrix4fv(projectionLocation, 1, false, projectionMatrix, 0);

      // Each vertex is one point; numVertices must not exceed the vertices stored in
      // textParamsBufferId.
      GLES20.glDrawArrays(GLES20.GL_POINTS, 0, numVertices);

      //Cleanup
      GLES20.glDisableVertexAttribArray(vertexLocation);
      if (!depthTestEnabled)
      {
        GLES20.glEnable(GLES20.GL_DEPTH_TEST);
      }
    }
  }

  /**
   * Textured water surface whose shader takes two parameter triples and three drop triples. All
   * are static, so the setters change them for every WaterProgram instance, and they reach GL on
   * the next draw, drawBatch or drawList.
   */
  public static class WaterProgram extends Program
  {
    private int fonParamsLocation = -1;
    private int dropParamsLocation = -1;
    private int drop0Location = -1;
    private int drop1Location = -1;
    private int drop2Location = -1;

    private int texCoordAttrib  = -1;
    private int textureLocation = -1;
    private int meshColorLocation = -1;
    private int waterDrawAreaLocation = -1;
    /**
     * Defaults for the u_Fon_Params triple until setFonParams is called.
     */
    private static float fonAParam = 0.0f;
    private static float fonBParam = 0.02f;
    private static float fonCParam = 0.3f;
    private static float dropAParam = 2.0f;
    private static float dropBParam = 0.3f;
    private static float dropCParam = 0.0f;

    /**
     * Each drop triple is what its setter names x, y and on; all three drops start at zero.
     */
    private static float drop0AParam = 0.0f;
    private static float drop0BParam = 0.0f;
    private static float drop0CParam = 0.0f;

    private static float drop1AParam = 0.0f;
    private static float drop1BParam = 0.0f;
    private static float drop1CParam = 0.0f;

    private static float drop2AParam = 0.0f;
    private static float drop2BParam = 0.0f;
    private static float drop2CParam = 0.0f;

    public WaterProgram()
    {
      this(RawResourceReader.readRawText(AbstractGameActivity.getActivity(),R.raw.vertex_shader_textured_water),
          RawResourceReader.readRawText(AbstractGameActivity.getActivity(),R.raw.fragment_shader_textured_water_3drop));
    }

    public WaterProgram(String vertexCode, String fragmentCode)
    {
      super(vertexCode, fragmentCode, new String[]{ "a_Position", "a_TexCoordinate" });
      fonParamsLocation = GLES20.glGetUniformLocation(programId, "u_Fon_Params");
      dropParamsLocation = GLES20.glGetUniformLocation(programId, "u_Drop_Params");
      drop0Location = GLES20.glGetUniformLocation(programId, "u_Drop0");
      drop1Location = GLES20.glGetUniformLocation(programId, "u_Drop1");
      drop2Location = GLES20.glGetUniformLocation(programId, "u_Drop2");

      meshColorLocation = GLES20.glGetUniformLocation(programId, "u_MeshColor");
      textureLocation = GLES20.glGetUniformLocation(programId, "u_Texture");
      texCoordAttrib = 1;
      waterDrawAreaLocation = GLES20.glGetUniformLocation(programId, "u_drawArea");
      programName = "ProgramWaterTextured3Drop";
    }

    /**
     * Only stores the values; no GL call is made until a draw method uploads them, so no GL
     * context is needed here.
     */
    public static void setFonParams(float translate, float scale, float distanceToWater)
    {
      fonAParam = translate;
      fonBParam = scale;
      fonCParam = distanceToWater;
    }

    public static void setDropParams(float translate, float scale, float distanceToWater)
    {
      dropAParam = translate;
      dropBParam = scale;
      dropCParam = distanceToWater;
    }

    /**
     * Same storing rule as the other setters; drop 0 goes to u_Drop0 at the next draw.
     */
    public static void setDrop0Params(float x, float y, float on)
    {
      drop0AParam = x;
      drop0BParam = y;
      drop0CParam = on;
    }

    public static void setDrop1Params(float x, float y, float on)
    {
      drop1AParam = x;
      drop1BParam = y;
      drop1CParam = on;
    }

    public static void setDrop2Params(float x, float y, float on)
    {
      drop2AParam = x;
      drop2BParam = y;
      drop2CParam = on;
    }

    @Override
    public void draw(GameRenderer.Element element)
    {
      if (element.mesh.parts.get(element.layer).gpuBufferIds == null) return;
      // Pushed on every draw because the static values may have changed since the last upload.
      GLES20.glUniform3f(fonParamsLocation, fonAParam, fonBParam, fonCParam);
      GLES20.glUniform3f(dropParamsLocation, dropAParam, dropBParam, dropCParam);

      GLES20.glUniform3f(drop0Location, drop0AParam, drop0BParam, drop0CParam);
      GLES20.glUniform3f(drop1Location, drop1AParam, drop1BParam, drop1CParam);
      GLES20.glUniform3f(drop2Location, drop2AParam, drop2BParam, drop2CParam);

      GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
      GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, element.texture.getTextureId());
      GLES20.glUniform1i(textureLocation, 0);
      bindTexCoords(element.mesh.parts.get(element.layer), texCoordAttrib);
      // Written before drawVertices, which uploads element.meshColor only when it differs by
      // reference from the cached one, so the cache now holds this mesh colour.
      GLES20.glUniform4f(meshColorLocation, element.mesh.color[0], element.mesh.color[1], element.mesh.color[2],
          element.mesh.color[3]);
      lastColor = element.mesh.color;
      super.draw(element);
      GLES20.glDisableVertexAttribArray(texCoordAttrib);
    }

    @Override
    public void drawBatch(SparseArray<GameRenderer.Element> elements)
    {
      // Same guard as the textured batch: only the first element's part 0 is tested before
      // binding.
      if (elements.size() <= 0 || elements.valueAt(0).mesh.parts.isEmpty() ||
          elements.valueAt(0).mesh.parts.get(0).gpuBufferIds == null) return;
      GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
      GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, elements.valueAt(0).texture.getTextureId());
      GLES20.glUniform1i(textureLocation, 0);
      bindTexCoords(elements.valueAt(0).mesh.parts.get(0), texCoordAttrib);

      // Uploaded after the texture binding but before super.drawBatch, which issues the draw calls
      // that read them.
      GLES20.glUniform3f(fonParamsLocation, fonAParam, fonBParam, fonCParam);
      GLES20.glUniform3f(dropParamsLocation, dropAParam, dropBParam, dropCParam);

      GLES20.glUniform3f(drop0Location, drop0AParam, drop0BParam, drop0CParam);
      GLES20.glUniform3f(drop1Location, drop1AParam, drop1BParam, drop1CParam);
      GLES20.glUniform3f(drop2Location, drop2AParam, drop2BParam, drop2CParam);

      super.drawBatch(elements);
      GLES20.glDisableVertexAttribArray(texCoordAttrib);
    }

    @Override
    public void drawList(List<GameRenderer.Element> elements)
    {
      if (elements.isEmpty() || elements.get(0).mesh.parts.isEmpty() || elements.get(0).mesh.parts.get(0).gpuBufferIds == null) return;
      GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
      GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, elements.get(0).texture.getTextureId());
      GLES20.glUniform1i(textureLocation, 0);
      bindTexCoords(elements.get(0).mesh.parts.get(0), texCoordAttrib);

      GLES20.glUniform3f(fonParamsLocation, fonAParam, fonBParam, fonCParam);
      GLES20.glUniform3f(dropParamsLocation, dropAParam, dropBParam, dropCParam);

      GLES20.glUniform3f(drop0Location, drop0AParam, drop0BParam, drop0CParam);
      GLES20.glUniform3f(drop1Location, drop1AParam, drop1BParam, drop1CParam);
      GLES20.glUniform3f(drop2Location, drop2AParam, drop2BParam, drop2CParam);

      super.drawList(elements);
      GLES20.glDisableVertexAttribArray(texCoordAttrib);
    }

    /**
     * This class's own reference cache for u_MeshColor; draw writes it directly so the next
     * drawVertices compares against the mesh colour just uploaded.
     */
    float[] lastColor;

    @Override
    void drawVertices(GameRenderer.Element element)
    {
      if (element.mesh.parts.size() <= element.layer) return;
      // Identity check as in the textured program: a null meshColor uploads WHITE and caches
      // WHITE.
      if (lastColor != element.meshColor)
      {
        if (element.meshColor != null)
          GLES20.glUniform4f(meshColorLocation, element.meshColor[0], element.meshColor[1], element.meshColor[2],
              element.meshColor[3]);
        else
          GLES20.glUniform4f(meshColorLocation, WHITE[0], WHITE[1], WHITE[2], WHITE[3]);
        lastColor = element.meshColor != null ? element.meshColor : WHITE;
      }

      super.drawVertices(element);
    }
  }

  /**
   * Textured meshes lit by an ambient light position and two spot lights, with attributes at slots
   * 0, 1 and 2; every element drawn must be a GameRenderer.Sprite, because drawVertices casts to
   * it.
   */
  public static class SpotLightProgram extends Program
  {
    private int spotLight0Location = -1;
    private int spotLight1Location = -1;
    private int texCoordAttrib  = -1;
    private int textureLocation = -1;
    private int meshColorLocation = -1;
    private int normalAttrib;
    private int ambientLightLocation;

    public SpotLightProgram()
    {
      this(RawResourceReader.readRawText(AbstractGameActivity.getActivity(),R.raw.vertex_shader_textured_amblight_2spotlight),
          RawResourceReader.readRawText(AbstractGameActivity.getActivity(),R.raw.fragment_shader_textured_amblight_2spotlight));
    }

    public SpotLightProgram(String vertexCode, String fragmentCode)
    {
      super(vertexCode, fragmentCode, new String[]{ "a_Position", "a_TexCoordinate", "a_Normal" });
      spotLight0Location = GLES20.glGetUniformLocation(programId, "u_SpotLight0");
      spotLight1Location = GLES20.glGetUniformLocation(programId, "u_SpotLight1");
      meshColorLocation = GLES20.glGetUniformLocation(programId, "u_MeshColor");
      textureLocation = GLES20.glGetUniformLocation(programId, "u_Texture");
      texCoordAttrib = 1;
      ambientLightLocation = GLES20.glGetUniformLocation(programId, "u_AmbientLightPosition");
      normalAttrib = 2;
      programName = "ProgramTextured_AmbiLight_2SpotLight";
    }

    /**
     * Sends ambientLightPosition on each use(), after super.use() has made this program current so
     * the uniform lands here; changes to that array show only from the next use().
     */
    @Override public void use()
    {
      super.use();
      GLES20.glUniform3f(ambientLightLocation, ambientLightPosition[0], ambientLightPosition[1],
          ambientLightPosition[2]);
    }

    @Override
    public void draw(GameRenderer.Element element)
    {
      if( !  element.mesh.loaded) return;
      if (element.mesh.parts.get(element.layer).gpuBufferIds == null ) return;
      GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
      GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, element.texture.getTextureId());
      GLES20.glUniform1i(textureLocation, 0);
      bindTexCoords(element.mesh.parts.get(element.layer), texCoordAttrib);
      // Normals come from buffer 1 and texture coordinates from buffer 2 of the same part; both
      // are disabled after super.draw returns.
      bindNormals(element.mesh.parts.get(element.layer), normalAttrib);
      lastMesh = element.mesh.parts.get(element.layer);
      super.draw(element);
      GLES20.glDisableVertexAttribArray(normalAttrib);
      GLES20.glDisableVertexAttribArray(texCoordAttrib);
    }



    @Override
    public void drawBatch(SparseArray<GameRenderer.Element> elements)
    {
      if (elements.size() <= 0 || elements.valueAt(0).mesh.parts.isEmpty() || elements.valueAt(0).mesh.parts.get(0).gpuBufferIds == null) return;
      GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
      GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, elements.valueAt(0).texture.getTextureId());
      GLES20.glUniform1i(textureLocation, 0);
      bindTexCoords(elements.valueAt(0).mesh.parts.get(0), texCoordAttrib);
      // Normals, like texture coordinates, are bound once from the first element's part 0 for the
      // whole batch.
      bindNormals(elements.valueAt(0).mesh.parts.get(0), normalAttrib);

      super.drawBatch(elements);
      GLES20.glDisableVertexAttribArray(normalAttrib);
      GLES20.glDisableVertexAttribArray(texCoordAttrib);
    }

    @Override
    public void drawList(List<GameRenderer.Element> elements)
    {
      if (elements.isEmpty() || elements.get(0).mesh.parts.isEmpty() || elements.get(0).mesh.parts.get(0).gpuBufferIds == null) return;
      GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
      GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, elements.get(0).texture.getTextureId());
      GLES20.glUniform1i(textureLocation, 0);
      bindTexCoords(elements.get(0).mesh.parts.get(0), texCoordAttrib);
      bindNormals(elements.get(0).mesh.parts.get(0), normalAttrib);

      super.drawList(elements);
      GLES20.glDisableVertexAttribArray(normalAttrib);
      GLES20.glDisableVertexAttribArray(texCoordAttrib);
    }

    MeshData lastMesh;
    float[] lastColor;
    /**
     * Reference of the spot-light array last seen, compared by identity like lastColor.
     */
    float[][] spotLights;

    @Override
    void drawVertices(GameRenderer.Element element)
    {
      if (element.mesh.parts.size() <= element.layer) return;
      // Throws ClassCastException for any element that is not a Sprite.
      GameRenderer.Sprite sprite = (GameRenderer.Sprite) element;

      // When the sprite has a null array or a null first entry, nothing is uploaded but the cache
      // still changes, so the shader keeps whatever lights were sent before.
      if (sprite.spotLights != spotLights)
      {
        if (sprite.spotLights != null && sprite.spotLights[0]!=null)
        {
          // Count 2 reads eight floats from spotLights[0] starting at index 0, so each entry needs
          // at least eight values; if spotLights[1] is null, the second uniform keeps its previous
          // value.
          GLES20.glUniform4fv(spotLight0Location,2,sprite.spotLights[0],0);
          if (sprite.spotLights[1]!=null)
            GLES20.glUniform4fv(spotLight1Location,2,sprite.spotLights[1],0);
        }
        spotLights = sprite.spotLights;
      }

      if (lastColor != element.meshColor)
      {
        if (element.meshColor != null)
          GLES20.glUniform4f(meshColorLocation, element.meshColor[0], element.meshColor[1], element.meshColor[2],
              element.meshColor[3]);
        else
          GLES20.glUniform4f(meshColorLocation, WHITE[0], WHITE[1], WHITE[2], WHITE[3]);
        lastColor = element.meshColor != null ? element.meshColor : WHITE;
      }

      super.drawVertices(element);
    }
  }

  /**
   * Shared by all SpotLightProgram instances and read only in use(), so it must be set before the
   * program is made current.
   */
  public static float[] ambientLightPosition = new float[3];
  /**
   * Tint for elements with no meshColor and the cached reference in that case; writing into this
   * array would change the default tint for every program.
   */
  static final float WHITE[] = { 1, 1, 1, 1 };

  /**
   * Takes the slot from currentProgram rather than a parameter, so the drawing program must be the
   * one last passed to use(); gpuBufferIds[0] holds positions, three floats per vertex.
   */
  static void bindPositions(MeshData model)
  {
    GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, model.gpuBufferIds[0]);
    GLES20.glEnableVertexAttribArray(currentProgram.positionLocation);
    GLES20.glVertexAttribPointer(currentProgram.positionLocation, 3, GLES20.GL_FLOAT, false, 0, 0);
    GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
  }

  /**
   * gpuBufferIds[1] holds normals, three floats per vertex.
   */
  static void bindNormals(MeshData model, int normalAttrib)
  {
    GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, model.gpuBufferIds[1]);
    GLES20.glEnableVertexAttribArray(normalAttrib);
    GLES20.glVertexAttribPointer(normalAttrib, 3, GLES20.GL_FLOAT, false, 0, 0);
    GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
  }

  /**
   * gpuBufferIds[2] holds texture coordinates, two floats per vertex, so the array needs at least
   * three entries.
   */
  static void bindTexCoords(MeshData model, int texCoordAttrib)
  {
    GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, model.gpuBufferIds[2]);
    GLES20.glEnableVertexAttribArray(texCoordAttrib);
    GLES20.glVertexAttribPointer(texCoordAttrib, 2, GLES20.GL_FLOAT, false, 0, 0);
    GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
  }

  /**
   * Null until the first use(); use() sets it and bindPositions and use() read it.
   */
  static public Program currentProgram;

  /**
   * Multiplies the translation onto the right of the matrix in place, so on a vertex it acts
   * before the transforms already in the matrix.
   */
  public static void translate(float tX, float tY, float tZ, float[] mModelMatrix)
  {
    Matrix.translateM(mModelMatrix, 0, tX, tY, tZ);
  }

  /**
   * Applies Z, then Y, then X on the right, so a vertex is rotated about X first, then Y, then Z;
   * angles are in degrees and zero angles are skipped.
   */
  public static void rotate(float angleX, float angleY, float angleZ, float[] mModelMatrix)
  {
    if(angleZ != 0.0f) Matrix.rotateM(mModelMatrix, 0, angleZ , 0 , 0, 1);
    if(angleY != 0.0f) Matrix.rotateM(mModelMatrix, 0, angleY , 0 , 1, 0);
    if(angleX != 0.0f) Matrix.rotateM(mModelMatrix, 0, angleX , 1 , 0, 0);
  }

  public static void scale(float x, float y, float z, float[] mModelMatrix)
  {
    // Skips only the exact identity scale (1, 1, 1); any other value, a zero axis included, is
    // applied.
    if(x!=1 || y!=1 || z!=1)
      Matrix.scaleM(mModelMatrix, 0, x, y, z);
  }

  /**
   * Builds model = T * R * S, so a vertex is scaled, then rotated, then translated: scale 2 with
   * no rotation and translation (5, 0, 0) maps (1, 0, 0) to (7, 0, 0).
   */
  public static void composeTransform(float[] model, float tX, float tY, float tZ, float rX, float rY, float rZ,
                                      float sX,
                                float sY, float sZ)
  {
    // Reset first because translate, rotate and scale each multiply onto whatever the array
    // already holds.
    Matrix.setIdentityM(model, 0);
    translate(tX, tY, tZ, model);
    rotate(rX, rY, rZ, model);
    scale(sX, sY, sZ, model);
  }

  public static void setIdentity(float[] result)
  {
    Matrix.setIdentityM(result, 0);
  }

}

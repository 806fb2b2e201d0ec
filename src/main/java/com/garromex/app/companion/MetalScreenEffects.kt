/*
 * Builds the PictureEffects for the chosen filter, grid and toggles, and converts each selected
 * GLSL fragment shader into Metal source. The conversion keeps the shader from texelCentre onward
 * and turns main into a shade function that returns the colour. It then nests that code in a
 * ScreenEffect struct whose fields stand in for the GLSL uniforms and inputs, and game_fragment
 * fills and calls it.
 */
package com.garromex.app.companion

import com.garromex.app.ScreenShaders
import com.garromex.app.game.PictureEffects

/** Translates the shared GLSL screen shaders into Metal fragment functions. */
object MetalScreenEffects {
    fun picture(filter: ScreenFilter, grid: GridStrength, colors: Boolean, unlit: Boolean): PictureEffects {
        val shader = ScreenShaders.effectFor(filter)
        val gridUniform = ScreenShaders.gridFor(filter, grid)
        return PictureEffects(
            colorAdjust = if (colors) program("GBA COLORS", ScreenShaders.GBA_COLOR) else null,
            unlitAuto = if (unlit) program("UNLIT", ScreenShaders.UNLIT) else null,
            filter = shader?.let { program(filter.name, it.frag) },
            prescaleFilter = shader?.prescale ?: false,
            gridStrength = gridUniform[0],
            gridSize = gridUniform[1]
        )
    }

    private fun program(name: String, fragment: String) = PictureEffects.Program(name, source(fragment))

    fun source(fragment: String): String {
        val functionStart = fragment.indexOf("vec2 texelCentre(vec2 uv)")
        // Everything before texelCentre is dropped, so a shader without that function is rejected
        // with an exception.
        require(functionStart >= 0) { "Unknown screen shader header" }
        // GLSL mat3 takes nine scalars; Metal's float3x3 needs three column vectors.
        val body = fragment
            .substring(functionStart)
            .replace("void main()", "float4 shade()")
            .replace("gl_FragColor =", "return")
            .replace(Regex("mat3\\(([^()]*)\\)")) {
                val values = it.groupValues[1].split(',')
                // For example, mat3(a,b,c,d,e,f,g,h,i) becomes mat3(vec3(a, b, c), vec3(d, e, f),
                // vec3(g, h, i)). Only calls without nested parentheses match.
                require(values.size == 9)
                "mat3(" + values.chunked(3).joinToString { column ->
                    "vec3(" + column.joinToString() + ")"
                } + ")"
            }
        // texture2D scales uv to pixels and clamps it half a pixel inside inputSize. It then
        // divides by the texture's full size, so samples stay within the used region.
        // game_fragment fills the struct fields in declaration order.
        return """
#define vec2 float2
#define vec3 float3
#define vec4 float4
#define mat3 float3x3
struct ScreenEffect {
    texture2d<float> uTex;
    sampler s;
    float2 vUv;
    float2 uTexSize;
    float2 uGrid;
    float uSmoothed;
    float4 gl_FragCoord;
    float2 inputSize;
    float4 texture2D(texture2d<float> t, float2 uv) { return t.sample(s, clamp(uv * inputSize, float2(0.5), inputSize - 0.5) / float2(t.get_width(), t.get_height())); }
    float mod(float x, float y) { return x - y * floor(x / y); }
    $body
};
fragment float4 game_fragment(V in [[stage_in]], constant Quad& q [[buffer(0)]],
                              texture2d<float> tex [[texture(0)]], sampler s [[sampler(0)]]) {
    ScreenEffect effect{tex, s, in.uv, q.size.xy, q.grid.xy, q.grid.z, in.pos, q.textureSize.zw};
    return effect.shade();
}
""".trimIndent()
    }
}

/*
 * Turns GLSL-style shader source, split into VERTEX and FRAGMENT sections, into Metal fragment
 * programs wrapped in PictureEffects.Program. program picks a converter by Smoothing mode. Each
 * converter slices the source at fixed text markers, rewrites GLSL idioms with macros and text
 * replacement, and embeds the result in a SmoothEffect struct. The game_fragment entry point fills
 * that struct from the Quad buffer and textures. A missing marker or an unexpected varying count
 * fails with require or error, and history reports the single PassPrev input a ScaleFX pass
 * declares.
 */
package com.garromex.app.companion

import com.garromex.app.game.PictureEffects

internal object MetalSmoothing {
    fun program(
        mode: Smoothing,
        source: String,
        pass: Int = 0,
    ): PictureEffects.Program {
        return when (mode) {
            Smoothing.XBRZ -> xbrz(source)
            Smoothing.XBR -> xbr(source)
            Smoothing.SCALEFX -> scalefx(source, pass)
            // OFF throws IllegalStateException, so callers must handle OFF before asking for a
            // program.
            Smoothing.OFF -> error("OFF has no smoothing program")
        }
    }

    fun xbrz(source: String): PictureEffects.Program {
        // The fragment body starts at the BLEND_NONE define, and the text before "#if
        // defined(VERTEX)" is kept separately as the shared preamble.
        val fragmentStart = source.indexOf("#define BLEND_NONE")
        require(fragmentStart >= 0) { "Unknown xBRZ fragment" }
        // Captures the expression assigned to TEX0.xy in the vertex stage. Its TexCoord.xy is
        // later replaced with in.uv, so that vertex math runs in the struct initializer for each
        // fragment.
        val coordinates = Regex("""TEX0\.xy\s*=\s*(TexCoord\.xy[^;]*);""")
            .find(source)?.groupValues?.get(1)
            ?: error("Unknown xBRZ vertex coordinates")
        // In Metal, comparing vectors yields a bool vector, so all and any reduce eq and neq to
        // one bool. main becomes a shade method that returns the colour.
        val fragment = source.substring(fragmentStart)
            .substringBeforeLast("#endif")
            .replace("void main()", "float4 shade()")
            .replace("FragColor =", "return")
            .replace("#define eq(a,b)  (a == b)", "#define eq(a,b)  all(a == b)")
            .replace("#define neq(a,b) (a != b)", "#define neq(a,b) any(a != b)")
        // replace is silent when the text is absent, so this check fails if the source spells
        // either macro differently.
        require(
            fragment.contains("#define eq(a,b)  all(a == b)") &&
                fragment.contains("#define neq(a,b) any(a != b)"),
        )
        // sample clamps uv in texel units and divides by the real texture size. With TextureSize.x
        // 256 and width 512, uv 1.0 clamps to 255.5 and samples at about 0.499.
        return PictureEffects.Program(
            "xBRZ",
            """
${source.substringBefore("#if defined(VERTEX)")}
#define vec2 float2
#define vec3 float3
#define vec4 float4
#define ivec4 int4
#define COMPAT_TEXTURE sample
#define Source Texture
#define SourceSize vec4(TextureSize, 1.0 / TextureSize)
#define vTexCoord TEX0.xy
struct SmoothEffect {
    texture2d<float> Texture;
    sampler s;
    float2 OutputSize;
    float2 TextureSize;
    float4 TEX0;
    float4 sample(texture2d<float> t, float2 uv) {
        return t.sample(s, clamp(uv * TextureSize, float2(0.5), TextureSize - 0.5) / float2(t.get_width(), t.get_height()));
    }
    $fragment
};
fragment float4 game_fragment(V in [[stage_in]], constant Quad& q [[buffer(0)]],
                              texture2d<float> tex [[texture(0)]], sampler s [[sampler(0)]]) {
    SmoothEffect effect{tex, s, q.output.xy, q.textureSize.zw, float4(${coordinates.replace("TexCoord.xy", "in.uv")}, 0, 0)};
    return effect.shade();
}
""".trimIndent(),
        )
    }

    fun xbr(source: String): PictureEffects.Program {
        // The empty default makes a missing FRAGMENT marker fail the require below.
        val fragment = source.substringAfter("#elif defined(FRAGMENT)", "")
        require(fragment.isNotEmpty()) { "Unknown xBR fragment" }
        // All eight IN declarations become struct fields, so coordinates can write them and shade
        // can read them.
        val varyings = Regex("""\bIN\s+(vec[234])\s+(\w+)\s*;""").findAll(fragment).toList()
        require(varyings.size == 8) { "Unknown xBR varyings" }
        // Takes main's body between the first brace after main and the last brace, then drops the
        // gl_Position and color assignments.
        val vertex = source.substringBefore("#elif defined(FRAGMENT)")
            .substringAfter("void main()").substringAfter('{').substringBeforeLast('}')
            .replace(Regex("""^\s*(gl_Position|color)\s*=.*;""", RegexOption.MULTILINE), "")
        val defaultsStart = fragment.indexOf("#ifdef PARAMETER_UNIFORM")
        require(defaultsStart >= 0) { "Unknown xBR defaults" }
        // Covers everything from PARAMETER_UNIFORM to the final #endif, including main renamed to
        // shade.
        val defaults = fragment.substring(defaultsStart).substringBeforeLast("#endif")
            .replace("void main()", "void shade()")
        val properties = varyings.joinToString("\n") { "${it.groupValues[1]} ${it.groupValues[2]};" }
        // game_fragment must call coordinates before shade so the varyings are set. shade writes
        // FragColor, and its alpha is replaced with 1.0.
        return PictureEffects.Program(
            "xBR",
            """
${source.substringBefore("#if defined(VERTEX)").replace(Regex("""^\s*#version[^\n]*""", RegexOption.MULTILINE), "").replace(Regex("""^\s*#pragma parameter[^\n]*""", RegexOption.MULTILINE), "")}
#define vec2 float2
#define vec3 float3
#define vec4 float4
#define mat4x3 float4x3
#define notEqual(a,b) ((a)!=(b))
#define tex2D sample
struct SmoothEffect {
    texture2d<float> decal;
    sampler s;
    float2 OutputSize;
    float2 TextureSize;
    float4 FragColor;
    $properties
    float4 sample(texture2d<float> t, float2 uv) {
        return t.sample(s, clamp(uv * TextureSize, float2(0.5), TextureSize - 0.5) / float2(t.get_width(), t.get_height()));
    }
    void coordinates(vec2 TexCoord) {
        $vertex
    }
    $defaults
};
fragment float4 game_fragment(V in [[stage_in]], constant Quad& q [[buffer(0)]],
                              texture2d<float> tex [[texture(0)]], sampler s [[sampler(0)]]) {
    SmoothEffect effect{tex, s, q.output.xy, q.textureSize.zw};
    effect.coordinates(in.uv);
    effect.shade();
    return float4(effect.FragColor.rgb, 1.0);
}
""".trimIndent(),
        )
    }

    fun history(source: String): Int? {
        // Repeated declarations of the same index count once. Declaring PassPrev2 yields 2, no
        // declaration yields null, and two different indices fail.
        val lanes = Regex("""uniform\s+sampler2D\s+PassPrev(\d+)Texture\s*;""")
            .findAll(source).map { it.groupValues[1].toInt() }.distinct().toList()
        require(lanes.size <= 1) { "Unexpected smoothing history inputs" }
        return lanes.singleOrNull()
    }

    fun scalefx(source: String, pass: Int): PictureEffects.Program {
        require(pass in 0..4)
        val fragment = source.substringAfter("#elif defined(FRAGMENT)", "")
        // Pass 0 expects 3 varyings, passes 1 and 2 expect 4, and passes 3 and 4 expect 5.
        val expectedVaryings = intArrayOf(3, 4, 4, 5, 5)[pass]
        val varyings = Regex("""COMPAT_VARYING\s+(vec[234])\s+(\w+)\s*;""")
            .findAll(fragment).toList()
        require(varyings.size == expectedVaryings) { "Unknown ScaleFX varyings" }
        val shaderStart = fragment.indexOf("#define Source Texture")
        require(shaderStart >= 0) { "Unknown ScaleFX fragment" }
        // __VERSION__ maps to PD_GLSL_VERSION, defined as 130. The whole word or becomes pd_or
        // because or is an operator token in C++-based Metal.
        val shader = fragment.substring(shaderStart).substringBeforeLast("#endif")
            .replace("void main()", "void shade()")
            .replace("__VERSION__", "PD_GLSL_VERSION")
            .replace(Regex("""\bor\b"""), "pd_or")
        val vertex = source.substringBefore("#elif defined(FRAGMENT)")
            .substringAfter("void main()").substringAfter('{').substringBeforeLast('}')
            .replace(Regex("""^\s*(gl_Position|COL0)\s*=.*;""", RegexOption.MULTILINE), "")
        val coordinates = varyings.joinToString("\n") { "${it.groupValues[1]} ${it.groupValues[2]};" }
        // PassPrev2 and PassPrev5 both alias History, bound at texture(1) with its size from
        // q.history.xy. coordinates gets float4(uv, 0, 1), and the bool4 mix overload uses select.
        return PictureEffects.Program(
            "ScaleFX pass $pass",
            """
${source.substringBefore("#if defined(VERTEX)").replace(Regex("""^\s*#version[^\n]*""", RegexOption.MULTILINE), "")}
#define PD_GLSL_VERSION 130
#define COMPAT_TEXTURE sample
#define vec2 float2
#define vec3 float3
#define vec4 float4
#define bvec2 bool2
#define bvec3 bool3
#define bvec4 bool4
#define ivec2 int2
#define equal(a,b) ((a)==(b))
#define notEqual(a,b) ((a)!=(b))
#define lessThan(a,b) ((a)<(b))
#define greaterThan(a,b) ((a)>(b))
#define lessThanEqual(a,b) ((a)<=(b))
#define greaterThanEqual(a,b) ((a)>=(b))
#define mod(a,b) ((a)-(b)*floor((a)/(b)))
#define PassPrev2Texture History
#define PassPrev5Texture History
#define PassPrev2TextureSize HistorySize
#define PassPrev5TextureSize HistorySize
struct SmoothEffect {
    texture2d<float> Texture;
    texture2d<float> History;
    sampler s;
    float2 OutputSize;
    float2 TextureSize;
    float2 HistorySize;
    float4 FragColor;
    $coordinates
    // Both sampled inputs have original-frame dimensions in the five owned ScaleFX passes.
    float4 sample(texture2d<float> t, float2 uv) {
        return t.sample(s, clamp(uv * TextureSize, float2(0.5), TextureSize - 0.5) / float2(t.get_width(), t.get_height()));
    }
    float4 textureOffset(texture2d<float> t, float2 uv, int2 offset) { return sample(t, uv + float2(offset) / TextureSize); }
    float4 mix(float4 a, float4 b, bool4 t) { return select(a, b, t); }
    float4 mix(float4 a, float4 b, float4 t) { return metal::mix(a, b, t); }
    float3 mix(float3 a, float3 b, float t) { return metal::mix(a, b, t); }
    $shader
    void coordinates(vec4 TexCoord) {
        $vertex
    }
};
fragment float4 game_fragment(V in [[stage_in]], constant Quad& q [[buffer(0)]],
                              texture2d<float> tex [[texture(0)]], texture2d<float> history [[texture(1)]], sampler s [[sampler(0)]]) {
    SmoothEffect effect{tex, history, s, q.output.xy, q.textureSize.zw, q.history.xy};
    effect.coordinates(float4(in.uv, 0, 1));
    effect.shade();
    return effect.FragColor;
}
""".trimIndent(),
        )
    }
}

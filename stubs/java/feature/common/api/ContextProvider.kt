// Stand-in for the maker's feature-library API (feature.common.api): what the app hands its feature libraries,
// the Context they work in and optional extra settings.
package feature.common.api

interface ExtraConfig

interface ContextProvider {
    fun getExtraConfig(): ExtraConfig?
    fun getContext(): android.content.Context
}

// Stand-in for the maker's ad engine (not in the tree): the ad manager type the service locator
// hands out.
package base.feature.service.ad.engine.api

interface AdManager

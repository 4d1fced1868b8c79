// Stand-in for the city's servers (see CityServer.kt): the endpoints of this area.
package cz.jalmevel.cityserver

internal fun CityServer.mapData() {
}

/*
 * Draws the app's single screen in Jetpack Compose: a header, a round power button, and status
 * text with a connection timer. MainActivity picks the dark or light Palette from the system
 * setting and passes it to Screen. Screen collects VpnState.status and VpnState.error and hands
 * them down to the other composables. A tap while off asks VpnService.prepare for system consent
 * and starts SubVpnService only once consent exists; a tap in any other enabled state calls
 * SubVpnService.stop. PowerButton and StatusText only read the status they are given and animate
 * from it.
 */
package com.belsator.vpn

import android.Manifest
import android.app.Activity
import android.net.VpnService
import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Update.check is called before setContent, so it runs on every onCreate, including when
        // the activity is recreated.
        Update.check(this, notify = true)
        // The dark or light choice is read inside composition, so the palette follows the system
        // theme each time this content is composed.
        setContent { Screen(if (isSystemInDarkTheme()) Dark else Light) }
    }
}

/**
 * Colors for one theme. accent and accent2 are the two ends of the power button's gradient when it
 * is on. accent also tints the pulse rings, the spinner, the shadow and the title.
 */
data class Palette(
    val bg: Color,
    val card: Color,
    val text: Color,
    val hint: Color,
    val accent: Color,
    val accent2: Color,
    val line: Color,
)

private val Dark = Palette(
    bg = Color(0xFF17212B),
    card = Color(0xFF1F2B38),
    text = Color(0xFFFFFFFF),
    hint = Color(0xFF7F91A4),
    accent = Color(0xFF3FB8F0),
    accent2 = Color(0xFF2481CC),
    line = Color(0xFF2A3947),
)

private val Light = Palette(
    bg = Color(0xFFF1F2F6),
    card = Color(0xFFFFFFFF),
    text = Color(0xFF000000),
    hint = Color(0xFF8A8A8E),
    accent = Color(0xFF3FB8F0),
    accent2 = Color(0xFF2481CC),
    line = Color(0xFFE7E7EC),
)

@Composable
private fun Screen(palette: Palette) {
    val context = LocalContext.current
    /**
     * Calling collectAsState with no initial value needs a StateFlow, so status and error always
     * hold a current value, and any change recomposes Screen.
     */
    val status by VpnState.status.collectAsState()
    val error by VpnState.error.collectAsState()
    val haptics = LocalHapticFeedback.current

    /**
     * The service is started only when the system consent dialog returns RESULT_OK. If the user
     * cancels, nothing starts and the status is left as it was.
     */
    val vpnLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == Activity.RESULT_OK) {
            SubVpnService.start(context)
        }
    }
    // Android 13+: запрашиваем разрешение на уведомления.
    val notifLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { }
    /**
     * The Unit key makes this run once, when Screen enters composition. The permission result
     * callback is empty, so a denial changes nothing here.
     */
    LaunchedEffect(Unit) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            notifLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(palette.bg)
            .systemBarsPadding()
            .padding(horizontal = 20.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Header(palette)

        // This weighted spacer and the one below share the free height equally. The extra 60dp at
        // the bottom lifts the button and status text above the vertical center.
        Spacer(Modifier.weight(1f))

        PowerButton(
            palette = palette,
            status = status,
            onClick = {
                haptics.performHapticFeedback(HapticFeedbackType.LongPress)
                if (status == Status.OFF) {
                    // prepare returns null when consent has already been given, so the service can
                    // start at once. Otherwise the intent opens the system dialog, and the start
                    // is deferred to vpnLauncher's result.
                    val intent = VpnService.prepare(context)
                    if (intent != null) {
                        vpnLauncher.launch(intent)
                    } else {
                        SubVpnService.start(context)
                    }
                } else {
                    // The button is disabled while CONNECTING, so in practice this branch runs
                    // from ON.
                    SubVpnService.stop(context)
                }
            },
        )

        Spacer(Modifier.height(36.dp))

        StatusText(palette, status)

        // The error line is shown only while the status is OFF. An error left over from an earlier
        // attempt is therefore hidden during CONNECTING and ON.
        if (error != null && status == Status.OFF) {
            Spacer(Modifier.height(10.dp))
            // error is a delegated property, which blocks smart casting, so the null check above
            // is repeated with !!.
            Text(text = error!!, color = Color(0xFFE5534B), fontSize = 13.sp)
        }

        Spacer(Modifier.weight(1f))
        Spacer(Modifier.height(60.dp))
    }
}

@Composable
private fun Header(palette: Palette) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(top = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        Box(
            modifier = Modifier
                .size(42.dp)
                .clip(RoundedCornerShape(13.dp))
                .background(Brush.linearGradient(listOf(Color(0xFF45BDF3), Color(0xFF1A87D0)))),
            contentAlignment = Alignment.Center,
        ) {
            // The 62dp image is larger than its 42dp box. The box's rounded-corner clip trims it
            // to the rounded square.
            Image(
                painter = painterResource(R.drawable.ic_launcher_foreground),
                contentDescription = null,
                modifier = Modifier.size(62.dp),
            )
        }
        Spacer(Modifier.width(12.dp))
        Column(horizontalAlignment = Alignment.Start) {
            Text(
                text = "BelsaTor",
                color = palette.text,
                fontSize = 21.sp,
                fontWeight = FontWeight.SemiBold,
            )
            Text(
                text = "личный VPN",
                color = palette.hint,
                fontSize = 13.sp,
            )
        }
    }
}

/**
 * The button is a 176dp circle centered in a 280dp box. The extra room holds the pulse rings when
 * ON and the spinner arc when CONNECTING.
 */
@Composable
private fun PowerButton(palette: Palette, status: Status, onClick: () -> Unit) {
    val isOn = status == Status.ON
    val connecting = status == Status.CONNECTING

    // One infinite transition drives both loops. pulse runs from 0 to 1 every 2200ms, and spin
    // runs from 0 to 360 degrees every 1100ms.
    val transition = rememberInfiniteTransition(label = "fx")
    val pulse by transition.animateFloat(
        initialValue = 0f, targetValue = 1f,
        animationSpec = infiniteRepeatable(tween(2200, easing = LinearEasing)),
        label = "pulse",
    )
    val spin by transition.animateFloat(
        initialValue = 0f, targetValue = 360f,
        animationSpec = infiniteRepeatable(tween(1100, easing = LinearEasing)),
        label = "spin",
    )

    // The same interaction source is passed to clickable, so pressed reflects real touches.
    // indication is null, so this 0.94 spring scale is the only press feedback.
    val interaction = remember { MutableInteractionSource() }
    val pressed by interaction.collectIsPressedAsState()
    val pressScale by animateFloatAsState(
        targetValue = if (pressed) 0.94f else 1f,
        animationSpec = spring(dampingRatio = 0.5f),
        label = "press",
    )

    val iconColor by animateColorAsState(
        targetValue = if (isOn) Color.White else palette.accent,
        animationSpec = tween(400),
        label = "icon",
    )
    // fillAlpha fades the gradient in over the card color. At 0 only palette.card shows, and at 1
    // the full accent gradient covers it.
    val fillAlpha by animateFloatAsState(
        targetValue = if (isOn) 1f else 0f,
        animationSpec = tween(500),
        label = "fill",
    )

    Box(modifier = Modifier.size(280.dp), contentAlignment = Alignment.Center) {

        if (isOn) {
            Canvas(modifier = Modifier.fillMaxSize()) {
                repeat(2) { i ->
                    val t = (pulse + i * 0.5f) % 1f
                    val radius = (size.minDimension / 2) * (0.62f + t * 0.38f)
                    drawCircle(
                        color = palette.accent.copy(alpha = 0.28f * (1f - t)),
                        radius = radius,
                    )
                }
            }
        }

        // Modifier order matters here. The shadow comes before clip so it is drawn outside the
        // circle. The card background is painted under the gradient, so a transparent gradient
        // leaves the card visible. clickable comes after clip, so only the circle takes touches.
        Box(
            modifier = Modifier
                .size(176.dp)
                .scale(pressScale)
                .shadow(
                    elevation = if (isOn) 24.dp else 10.dp,
                    shape = CircleShape,
                    ambientColor = palette.accent,
                    spotColor = palette.accent,
                )
                .clip(CircleShape)
                .background(palette.card)
                .background(
                    Brush.linearGradient(
                        colors = listOf(
                            palette.accent.copy(alpha = fillAlpha),
                            palette.accent2.copy(alpha = fillAlpha),
                        ),
                    )
                )
                .clickable(
                    interactionSource = interaction,
                    indication = null,
                    enabled = !connecting,
                    onClick = onClick,
                ),
            contentAlignment = Alignment.Center,
        ) {
            // Иконка питания: разомкнутое кольцо + вертикальная палочка.
            Canvas(modifier = Modifier.size(64.dp)) {
                // On the 64dp canvas, r is 32 − 6.5 = 25.5dp. The arc starts at −60° and sweeps
                // 300°, which leaves a 60° gap at the top, centered on −90°. The arc is shifted
                // 3dp down. The bar runs from about 5.25dp down to 1dp below center, through that
                // gap.
                val strokeWidth = 6.5.dp.toPx()
                val r = size.minDimension / 2 - strokeWidth
                drawArc(
                    color = iconColor,
                    startAngle = -60f,
                    sweepAngle = 300f,
                    useCenter = false,
                    topLeft = Offset(center.x - r, center.y - r + 3.dp.toPx()),
                    size = Size(r * 2, r * 2),
                    style = Stroke(width = strokeWidth, cap = StrokeCap.Round),
                )
                drawLine(
                    color = iconColor,
                    start = Offset(center.x, strokeWidth / 2 + 2.dp.toPx()),
                    end = Offset(center.x, center.y + 1.dp.toPx()),
                    strokeWidth = strokeWidth,
                    cap = StrokeCap.Round,
                )
            }
        }

        if (connecting) {
            // The 200dp spinner's 4dp stroke sits just outside the 176dp button. It is a 90° arc
            // that turns with spin.
            Canvas(modifier = Modifier.size(200.dp)) {
                drawArc(
                    color = palette.accent,
                    startAngle = spin,
                    sweepAngle = 90f,
                    useCenter = false,
                    style = Stroke(width = 4.dp.toPx(), cap = StrokeCap.Round),
                )
            }
        }
    }
}

@Composable
private fun StatusText(palette: Palette, status: Status) {
    // Таймер длительности соединения (тикает раз в секунду пока ON).
    // elapsedRealtime не подвержен смене системного времени/часового пояса.
    val nowMs = remember { mutableLongStateOf(SystemClock.elapsedRealtime()) }
    // Keying on status restarts the effect on every status change. Inside the effect, status is
    // fixed, so the loop ticks once per second only for the ON phase and is cancelled when the
    // status changes.
    LaunchedEffect(status) {
        while (status == Status.ON) {
            nowMs.longValue = SystemClock.elapsedRealtime()
            kotlinx.coroutines.delay(1000)
        }
    }

    val title = when (status) {
        Status.OFF -> "Отключено"
        Status.CONNECTING -> "Подключение…"
        Status.ON -> "Подключено"
    }
    val sub = when (status) {
        Status.OFF -> "Нажмите, чтобы подключиться"
        Status.CONNECTING -> "Секунду"
        Status.ON -> {
            // connectedAt is subtracted from elapsedRealtime, so it must be on that same clock.
            // For example, 3,725,000ms gives s = 3725, shown as 01:02:05. coerceAtLeast(0) shows
            // 00:00:00 when connectedAt is later than the last tick. Hours do not wrap, so 100
            // hours prints three digits.
            val s = ((nowMs.longValue - VpnState.connectedAt) / 1000).coerceAtLeast(0)
            "%02d:%02d:%02d".format(s / 3600, (s / 60) % 60, s % 60)
        }
    }
    val animColor by animateColorAsState(
        targetValue = if (status == Status.ON) palette.accent else palette.text,
        animationSpec = tween(400),
        label = "title",
    )

    Text(text = title, color = animColor, fontSize = 26.sp, fontWeight = FontWeight.SemiBold)
    Spacer(Modifier.height(6.dp))
    // The extra letter spacing applies only while ON, when the subtitle is the running timer.
    Text(
        text = sub,
        color = palette.hint,
        fontSize = 15.sp,
        letterSpacing = if (status == Status.ON) 1.sp else 0.sp,
    )
}
